/*
 * Runs the portrait live-room screen: it plays the idol's stream, joins a Socket.IO room, and
 * renders chat, gifts, thumbs (love cards), song requests, visitors and join avatars as server
 * events arrive. onCreate reads the room extras and starts the player. The first onResume calls
 * initialize, which registers the socket listeners, builds the views and then emits cm_room_auth;
 * the sm_room_auth reply sets mRoomID, mUsername and mDisplayName, which most handlers and senders
 * check before acting. Socket and network callbacks post UI work through runOnUiThread and share
 * the message lists, queues and dedupe sets held in fields. Outgoing actions mostly call an HTTP
 * endpoint first and emit a matching cm_ socket event only when it succeeds. onDestroy removes the
 * listeners, stops the timer and handlers, and cancels pending connections.
 */
package com.ixlebex.idolinkz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.nkzawa.emitter.Emitter;
import com.google.inject.Inject;
import com.pixplicity.fontview.FontTextView;
import com.roger.gifloadinglibrary.GifLoadingView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import de.hdodenhof.circleimageview.CircleImageView;
import java.io.IOException;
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

/**
 * Room screen in portrait mode. The Socket.IO listeners push chat, join,
 * leave and room events onto the UI thread.
 */
public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

	/**
	 * Both text watchers post onTypingTimeout after a literal 600 ms, the same value as this
	 * constant.
	 */
	private static final int TYPING_TIMER_LENGTH = 600;
	/**
	 * 3 * 60 * 1000 = 180000 ms; pollingLoveCardCount schedules fetchLoveCard with the same
	 * period, written as 180 * 1000.
	 */
	private static final int LOVECARD_POLLING_INTERVAL = 3 * 60 * 1000;
	/**
	 * showAvatarOnQueue waits a literal 9000 ms, and hideAvatarViewRunnable waits (360/40)*1000,
	 * which is 9 * 1000 = 9000 ms under integer division, so each join avatar stays up for this
	 * many seconds.
	 */
	private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9;

	/**
	 * Public chat, gift log and private chat each have their own list and MessageAdapter; the add*
	 * methods append to a list and then notify the matching adapter with the new last index.
	 */
	private RecyclerView mMessagesView, mGiftMessagesView, mPrivateMessagesView;
	private EditText mInputMessageView, mInputPrivateMessageView;
	private List<Message> mMessages = new ArrayList<>();
	private List<Message> mGiftMessages = new ArrayList<>();
	private List<Message> mPrivateMessages = new ArrayList<>();
	private RecyclerView.Adapter mAdapter, mGiftAdapter, mAdapterPrivate;
	/**
	 * Set to true by the text watchers and cleared by onTypingTimeout or by any send, so it tracks
	 * whether the user typed within the last 600 ms.
	 */
	private boolean mTyping = false;
	private Handler mTypingHandler = new Handler();
	private FrameLayout framePublic, framePrivate, frameTimeline, frameAvatar, frameVisitor;
	/**
	 * Only one of these frame flags is meant to drive input routing: keyClickedIndex and the
	 * backspace handler send text to the public input when isFramePublic is true and to the
	 * private input otherwise.
	 */
	private boolean isFramePublic = true;
	private boolean isFramePrivate = false;
	private boolean isFrameRequestSong = false;
	private boolean isFrameTimeline = false;
	private boolean isFrameAvatar = false;
	private boolean isFrameVisitor = false;
	/**
	 * Guards initialize so onResume builds the views and registers the socket listeners once;
	 * onCreate resets it to false.
	 */
	private boolean isInitialize;
	private ImageView iconPublicChat, iconPrivateChat, iconRequestSong, currentSelectedIcon, iconTimeline, iconAvatar, iconVisitor;
	public Dialog ImageDialog;
	public Dialog RoomDialog;
	private Toolbar toolbar;
	/**
	 * Filled from the sm_room_auth payload in onLogin. Until then attemptSend and the typing
	 * watchers return early, onUserJoined drops events, and room-filtered events compare against
	 * null.
	 */
	private String mRoomID, mUsername, mDisplayName;
	private LinearLayout emoticonsCover, container, pnInfo1, pnInfo2, pnInfo3;
	private RelativeLayout chatRootLayout, pnEndLive, parentLayout;
	/**
	 * Maintained by the global layout listener from checkKeyboardHeight; keyboardHeight also sizes
	 * the emoticon popup and emoticonsCover, so the popup matches the soft keyboard.
	 */
	private boolean isKeyBoardVisible;
	private int keyboardHeight;
	private UserSessionManager session;
	private static final String CLASS_LABEL = "RoomActivity";
	private static final String LOG_TAG = CLASS_LABEL;
	/**
	 * Counts visitors added by onGetVisitorSent; initializeVisitorView resets it to 0.
	 */
	private int countHeaderList;
	private ListView requestSongListView;
	private List<RequestSong> requestSongList = new ArrayList<>();
	private View frameRequestSong, songRequestInput;
	private TextView songNameTextView, singerNameTextView, viewer, avatarDisplayName;
	TextView tvVisitor;
	private PopupWindow popupWindow;
	private View popUpView;
	/**
	 * Snapshot of the stored session details taken in initialize; onLogin reads it as fallback
	 * values when the auth payload lacks a field.
	 */
	private HashMap<String, String> userPrefData;
	private ImageView avatarImageView;
	private GifLoadingView mGifLoadingView;
	private RecyclerView visitorRv;
	private ListView visitorListView;
	private SwipeRefreshLayout swipeRefreshLayout, swipeRefreshTimeline;
	private boolean isLive;

	private ImageView close;
	private List<AvatarModel> avatarGridList = new ArrayList<>();
	private String idolNickname;
	private RequestSongAdapter requestSongAdapter;
	private AvatarGridAdapter avatarGridAdapter;
	private String videoUrl;
	private String roomAvatar;

	private ListView timelineLV;
	private ArrayList<TimelineModel> timelines = new ArrayList<>();
	private TimelineAdapter timelineAdapter;
	public String visitedUserId;
	private VisitorAdapter visitorAdapter;
	private boolean isLoadingVisitor;
	private FullScreenListener fullScreenListener;
	private ProgressBar loadingView;
	private ProgressBar loadingRequestSong;
	private ProgressBar loadingTimelineList;
	private ProgressBar loadingVisitorList;
	/**
	 * In-flight guard for a thumb send. attemptSendLoveCardNew sets it and returns early while it
	 * is true. It is cleared by each failure path there, or by addMessageLoveCard when the user's
	 * own thumb echo arrives.
	 */
	private boolean onAttemptSendLoveCard;
	/**
	 * Static so that onBackPressed can check whether the gift panel is open; when it is, a
	 * confirmed back press slides the panel out instead of leaving the room.
	 */
	private static LinearLayout giftRootLayout;
	private static boolean isGiftActive;
	private ImageView giftDisplay;

	/**
	 * Result code used when the user is kicked; exitThisRoomWithMessage passes the literal 25,
	 * which equals this value, and stores the reason under the same literal key as
	 * KICKED_REASON_KEY.
	 */
	public static final int KICKED_FROM_ROOM = 25;
	/**
	 * Request code for CommentActivity; onActivityResult applies the returned timeline only when
	 * the code matches.
	 */
	private static final int REQUEST_COMMENT = 4;

	/**
	 * Static reference to the current activity, set in initialize and used as the Context for
	 * adapters, Glide loads and toasts in callbacks.
	 */
	private static Activity self;

	/**
	 * The friend-status switches map server strings to these codes: FRIEND to 1, NOT_YET to 2,
	 * REQUESTED to 3, WAITING to 4 and BLOCK to 5. friendStatus keeps 0 until a mapping has run.
	 */
	public static final int STATUS_FRIEND = 1;
	public static final int STATUS_STRANGER = 2;
	public static final int STATUS_REQ_FRIEND = 3;
	public static final int STATUS_FRIEND_REQUESTED = 4;
	public static final int STATUS_DISABLE = 5;

	/**
	 * Dedupe sets keyed by user id: Set.add returns false for an id already listed, so repeated
	 * join or visitor events do not add duplicate rows to avatarGridList or visitorUserList.
	 */
	private Set<String> avatarUserSet;
	private Set<String> visitorUserSet;
	/**
	 * FIFO display queues: index 0 is the gift or avatar currently on screen. The hide runnables
	 * remove index 0 and then show the next item, if there is one.
	 */
	private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
	private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();

	/**
	 * Each handler is recreated whenever a queue starts or advances; onDestroy clears
	 * giftQueueHandler's pending callbacks.
	 */
	private Handler avatarQueueHandler;
	private Handler giftQueueHandler;

	private KickUserPopup kickUserPopup;
	/**
	 * Numeric friend status of the visited user, set by getIdolData and getimageDialog; it picks
	 * the endpoint in friendAction and, when it is 1, allows sendPrivateMsgThroughAPI.
	 */
	private int friendStatus = 0;


	@Inject
	private Bus mBus;
	private GiftPopup giftPopup;

	/**
	 * onCreate and onSaveInstanceState use the same literal strings as these keys, so the bundle
	 * and intent extras line up.
	 */
	public static final String ROOM_GUID_KEY = "room_guid";
	public static final String ROOM_USER_ID_KEY = "room_user_id";
	public static final String ROOM_USER_NAME_KEY = "room_user_name";
	public static final String ROOM_DISPLAY_NAME_KEY = "room_display_name";
	public static final String ROOM_AVATAR_KEY = "room_avatar";
	public static final String ROOM_IDOL_LEVEL_KEY = "idol_level";
	public static final String ROOM_IS_LIVE_KEY = "room_is_live";
	public static final String KICKED_REASON_KEY = "room_kicked_reason";
	/**
	 * Created by pollingLoveCardCount after the room auth reply; onDestroy cancels it and sets it
	 * to null.
	 */
	private Timer loveCardPollingTimer;
	private Connection getLoveCardConn;
	/**
	 * Both runnables are built in initializeView. hideDisplayImageRunnable hides the gift image
	 * shown by showGiftImageForBriefPeriod; hideAvatarViewRunnable advances avatarQueue.
	 */
	private Runnable hideAvatarViewRunnable;
	private Runnable hideDisplayImageRunnable;
	View loveCardButton;
	TextView tvLoveCardCounter;
	/**
	 * Thumb balance shown in tvLoveCardCounter; sendLoveCard refuses to send while it is 0 or
	 * less.
	 */
	private int loveCardCounter = 0;
	/**
	 * Filled by postIdolMissionNew and read by getMissionDialog; with several missions, the last
	 * array entry wins.
	 */
	private String mission_name;
	private String mission_target;
	private String mission_achievement;
	private String mission_gift_url;
	private LinearLayout llMission;
	private Connection sendLikeConnection;
	private Connection sendUnlikeConnection;
	/**
	 * visitorUserList backs the horizontal visitor strip and the context menu positions.
	 * billionaireUserList backs the top list inside the profile dialog.
	 */
	private List<VisitorUserModel> visitorUserList;
	private List<VisitorUserModel> billionaireUserList;
	private VisitorAdapter billionaireAdapter;
	private String visitedUserName = "";
	/**
	 * Room guid taken from the extras. startSignIn sends it as roomId, setActiveChatMate posts it,
	 * and sendPrivateMsgThroughAPI passes it as the chat mate guid.
	 */
	public String selectedGuid;
	private String idolLevel = "";
	/**
	 * Drives the 2-second polling loop started in onCreate.
	 */
	Handler h;
	/**
	 * Rebuilt on each fetchReportList call; entry i is shown as report reason i + 1.
	 */
	public ArrayList<String> reasonList;
	private Connection timeLineConnection;
	/**
	 * Rebuilt by initializeRetrofit; it must exist before any APIService call, which is why
	 * several paths call initializeRetrofit right before a request.
	 */
	Retrofit retrofit;
	private Connection notifyVisitorConnection;
	/**
	 * True for 2000 ms after the first back press; a second press in that window really exits.
	 */
	boolean doubleBackToExitPressedOnce = false;
	private ImageView videoPlaceHolder;
	GiraffePlayer player;
	ImageView screenOverlay;
	private Runnable timeToHideGiftRunnable;
	/**
	 * Whether the user follows the visited user, as reported by checkSubscription; followAction
	 * replaces it only after a successful request.
	 */
	private boolean followed;
	private Connection sendLoveCardConnection;
	private Connection sendGiftConnection;
	private Connection checkSubscriptionConnection;
	private Connection addFriendConnection;
	private Connection followActionConnection;
	private Connection friendActionConnection;
	private Connection getAllSongConnection;
	private Connection getUserPropertiesConnection;
	private Connection kickUserConnection;
	private Connection postConnection;
	private Connection requestSongConnection;
	private Connection sendPrivateMessageConnection;
	/**
	 * Session user captured in initialize; its id and token are sent with most HTTP requests.
	 */
	private UserModel loggedInUser;
	/**
	 * Visited user's profile, set by loadUserData and refreshed by fetchData; getimageDialog does
	 * nothing while it is null.
	 */
	UserModel mUserData;

	/* LISTEN Socket.IO Event on new login */
	private Emitter.Listener onLogin = new Emitter.Listener() {
		// Handles sm_room_auth, the reply to startSignIn's cm_room_auth. It records the room
		// identity fields, then starts the visitor fetch, the join log and avatar, the visitor
		// notice, the thumb polling and the property refresh.
		@Override
		public void call(final Object... args) {
			JSONObject data = (JSONObject) args[0];

			Log.v("LogIn", data.toString());


			String _displayName = "";
			String _username;
			String _imageUrl = "", _nickName = "",
					_id = "", _about = "", _groupID = "", _gender = "",
					_url = "", _city = "", _vip = "", _point = "",
					_rank = "", _level = "", _group = "", _avatar = "";
			try {
				JSONObject user = data.getJSONObject("user");

				// Stored profile values act as defaults; each field present in the payload's user
				// object then overrides its default, one key at a time.
				if (!userPrefData.isEmpty()) {
					_id = userPrefData.get("id");
					_imageUrl = userPrefData.get("image_profile");
					_displayName = userPrefData.get("display_name");
					_username = userPrefData.get("username");
					_nickName = userPrefData.get("nickname");
					_about = userPrefData.get("about");
					_groupID = userPrefData.get("group_id");
					_gender = userPrefData.get("gender");
					_url = userPrefData.get("url");
					_city = userPrefData.get("city");
					_vip = userPrefData.get("vip");
					_rank = userPrefData.get("rank");
					_level = userPrefData.get("level");
					_group = userPrefData.get("group");
					_avatar = userPrefData.get("avatar");
					_point = userPrefData.get("point");
				}

				if (user.has("id")) {
					_id = user.getString("id");
				}
				if (user.has("profile_picture")) {
					_imageUrl = user.getString("profile_picture");
				}
				if (user.has("displayname")) {
					_displayName = user.getString("displayname");
				}
				if (user.has("username")) {
					_username = user.getString("username");
				}
				if (user.has("nickName")) {
					_nickName = user.getString("nickName");
				}
				if (user.has("about")) {
					_about = user.getString("about");
				}
				if (user.has("group_id")) {
					_groupID = user.getString("group_id");
				}
				if (user.has("gender")) {
					_gender = user.getString("gender");
				}
				if (user.has("url")) {
					_url = user.getString("url");
				}
				if (user.has("city")) {
					_city = user.getString("city");
				}
				if (user.has("vip")) {
					_vip = user.getString("vip");
				}
				if (user.has("rank")) {
					_rank = user.getString("rank");
				}
				if (user.has("level")) {
					_level = user.getString("level");
				}
				if (user.has("group")) {
					_group = user.getString("group");
				}
				if (user.has("avatar")) {
					_avatar = user.getString("avatar");
				}
				if (user.has("point")) {
					_point = user.getString("point");
				}

				// These getString calls throw when a key is missing. The catch then skips the room
				// fetch, the join log and the own-avatar banner, but the block after the catch
				// still runs.
				mDisplayName = user.getString("displayname");
				mUsername = data.getString("username");
				mRoomID = data.getString("roomId");
				// Requests the first 5 visitors; the server's sm_get_visitor reply is handled by
				// onGetVisitorSent.
				fetchVisitor(0,5);

				// Posted to the UI thread because addLog inserts into the RecyclerView adapter;
				// listener callbacks run off the main thread.
				runOnUiThread(new Runnable(){

					@Override
					public void run(){

						addLog(mDisplayName, "Enter Room",session.getUserAsModel().getGender(), session.getUserAsModel().getRank());

					}
				});
				// The own join banner uses the nickname and avatar, so, for example, a payload
				// without nickName keeps the nickname from the stored profile.
				String finalDisplayName = _nickName;
				String finalImageUrl = _avatar;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AvatarModel almodel = new AvatarModel();
						almodel.setDisplayName(finalDisplayName);
						almodel.setDisplayImage(finalImageUrl);
						// showAvatarOnQueue also requires a non-empty avatar image and checks that
						// mRoomID matches; with an empty avatar no banner is queued.
						showAvatarOnQueue(almodel,  mRoomID);
						notifyVisitor(visitedUserId, session.getUserAsModel().getId());
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs whether or not parsing succeeded: it rebuilds the Retrofit client, starts the
			// 3-minute thumb polling, and refreshes gold, thumbs, level and VIP from the server.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					initializeRetrofit();
					pollingLoveCardCount();

					getUserPropertiesNew();
				}
			});
		}
	};

	/* LISTEN Socket.IO Event on new message */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		// Handles sm_chat_message; all parsing and list updates run on the UI thread because they
		// touch the message adapter.
		@Override
		public void call(final Object... args) {
			Log.d("onNewMessage", "message coming in...");
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					JSONObject data;
					try {
						data = (JSONObject) args[0];
						// username, chat and time are required; a missing one throws, and the
						// empty catch drops the message.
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
						// Messages whose roomId differs from mRoomID, ignoring case, are dropped,
						// so chat from other rooms on the shared socket never shows here.
						if (roomId == null || !roomId.equalsIgnoreCase(mRoomID)) {
							return;
						}

						// Target "0" is a public message, which is what attemptSend emits. Any
						// other target is a user id: its profile is fetched asynchronously to show
						// the recipient, so such a line can appear after later messages, or not at
						// all if the fetch fails or returns null.
						if (target != null) {
							if (target.equalsIgnoreCase("0")) {
								addMessage(nickName, message, time, gender, rank);
							} else {
								final String finalNickName = nickName;
								final String finalGender = gender;
								final String finalRank = rank;
								session.fetchData(target, RoomActivityPotrait.this, new UserSessionManager.FetchDataCallback() {
									@Override
									public void onSuccess(UserModel userData) {
										if (userData != null) {

											addMessage(finalNickName, message, time, finalGender, finalRank, userData.getNickname(), userData.getGender(), userData.getRank());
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
					} catch (JSONException ignored) {
					}
				}
			});
		}
	};

	/* LISTEN Socket.IO Event on user joined */
	private Emitter.Listener onUserJoined = new Emitter.Listener() {
		// Handles sm_join_room: it shows the newcomer's avatar banner when they have one and logs
		// an "Enter Room" line for everyone who joins this room.
		@Override
		public void call(final Object... args) {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];
					try {
						String username = data.getString("username");
						String nickName = "";
						if (data.has("nickName")) {
							nickName = data.getString("nickName");
						}
						String roomId = data.getString("roomId");
						// Before onLogin sets mRoomID every join is dropped, and joins for other
						// rooms are ignored.
						if (mRoomID == null || !roomId.equalsIgnoreCase(mRoomID)) {
							return;
						}
						JSONObject user = data.getJSONObject("user");
						String gender = "";
						if (user.has("gender")) {
							gender = user.getString("gender");
						}
						String rank = "";
						if (user.has("rank")) {
							rank = user.getString("rank");
						}
						// Avatar paths without the media host prefix get it prepended, so Glide
						// receives a full URL; an empty avatar skips the banner but still logs the
						// join.
						if (user.has("avatar")) {
							String avatar = user.getString("avatar");
							if (avatar.length() > 0) {
								if (!avatar.startsWith("http://media.example")) {
									avatar = "http://media.example" + avatar;
								}
								AvatarModel av = new AvatarModel();
								av.setDisplayImage(avatar);
								av.setDisplayName(nickName);

								showAvatarOnQueue(av, roomId);
							}
						}

						addLog(nickName, "Enter Room", gender, rank);

					} catch (JSONException e) {

					}
				}
			});

		}
	};


	/* LISTEN Socket.IO Event on room details */
	private Emitter.Listener onRoomAuthSent = new Emitter.Listener() {
		// Also bound to sm_room_auth alongside onLogin; it seeds the avatar grid from the room's
		// current users list in the same reply.
		@Override
		public void call(final Object... args) {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];

					try {
						String username = data.getString("username");
						JSONObject room = data.getJSONObject("room");
						JSONArray allUserJoin =  (JSONArray) room.get("users");
						for( int i=0; i< allUserJoin.length(); i++){

							// Each user needs all six keys read below; a missing key throws and
							// ends the loop for the remaining users too, though the ones already
							// added stay.
							JSONObject eachUser = (JSONObject) allUserJoin.get(i);
							String userId = eachUser.getString("id");
							String userGender = eachUser.getString("gender");
							String userAvatar = eachUser.getString("avatar");
							String userGroup = eachUser.getString("group");
							String userDisplayName = eachUser.getString("displayname");
							String userReason = eachUser.getString("reason");

							// Only registered users with an avatar who have not left are shown;
							// avatarUserSet.add returns false for ids already present, which
							// prevents duplicates when the reply repeats.
							if (!userGroup.equalsIgnoreCase("UNREGISTERED_USER") && !userAvatar.equalsIgnoreCase("") && !userReason.equalsIgnoreCase("LEAVE_ROOM")) {

								boolean userExist = avatarUserSet.add(userId);
								if (userExist){
									AvatarModel av = new AvatarModel();
									av.setDisplayId(userId);
									av.setDisplayImage(userAvatar);
									av.setDisplayName(userDisplayName);
									avatarGridList.add(av);

								}

							}
						}

						// Built lazily in case this reply arrives before initialize created the
						// adapter.
						if (avatarGridAdapter == null) {
							avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
						}
						avatarGridAdapter.notifyDataSetChanged();
					} catch (JSONException ignored){

					}

				}
			});

		}
	};

	/* LISTEN Socket.IO Event on room update (join / leave) */
	private Emitter.Listener onUpdateRoomSent = new Emitter.Listener() {
		// Handles sm_update_room_user, a single-user delta: JOIN_ROOM adds an avatar and
		// LEAVE_ROOM removes the user from the avatar grid, the visitor list and both counters.
		@Override
		public void call(final Object... args) {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data;
					try {
						data = (JSONObject) args[0];
						String userId = data.getString("id");
						String usetReason = data.getString("reason");
						String userAvatar = data.getString("avatar");
						String userDisplayName = data.getString("displayname");
						if (usetReason.equalsIgnoreCase("JOIN_ROOM")) {

							// Users with an empty avatar are not added to the grid on join.
							if (userAvatar != null && userAvatar.length() > 0) {

								boolean userExist = avatarUserSet.add(userId);
								if (userExist){
									AvatarModel av = new AvatarModel();
									av.setDisplayId(userId);
									av.setDisplayImage(userAvatar);
									av.setDisplayName(userDisplayName);
									avatarGridList.add(av);
								}

							}
						}else if (usetReason.equalsIgnoreCase("LEAVE_ROOM")) {
							// Finds the leaving user's grid position. removeIndex starts at 0, and
							// the set check below decides whether a removal happens at all.
							int removeIndex = 0;
							for(int i = 0; i<avatarGridList.size(); i ++){
								if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(userId)){
									removeIndex = i;
									break;
								}
							}
							// The set doubles as the membership test: the grid row is removed only
							// if the id had been recorded when it was added.
							boolean userExist = avatarUserSet.remove(userId);
							if (userExist){
								avatarGridList.remove(removeIndex);
							}
							visitorUserSet.remove(userId);
							// The loop breaks right after removing from the list it iterates,
							// because continuing a for-each after a removal would throw
							// ConcurrentModificationException. The per-item catch skips entries
							// whose id is null.
							for(VisitorUserModel visitorModel: visitorUserList){
								try {
									if (visitorModel.getId().equalsIgnoreCase(userId)) {
										visitorUserList.remove(visitorModel);
										visitorAdapter.notifyDataSetChanged();
										visitorRv.setAdapter(visitorAdapter);
										viewer.setText(visitorUserList.size() + "");
										tvVisitor.setText(visitorUserList.size() + " Viewers");
										break;
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}

						}

						// Recreated here too if the join or leave arrives before initialize built
						// the adapter.
						if (avatarGridAdapter == null) {
							avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
						}
						avatarGridAdapter.notifyDataSetChanged();
					} catch (JSONException ignored) {

					}catch (Exception ignored){

					}
				}
			});

		}
	};

	/**
	 * Listener attached to the decor view by setUiFlags; it ignores visibility changes.
	 */
	@TargetApi(11)
	private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {

		@Override
		public void onSystemUiVisibilityChange(int visibility){
		}
	}

    /**
     * Reads the room extras, preferring the saved state over the intent, connects the socket,
     * starts the live player and views, and starts the 2-second polling loop. initialize waits for
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // After recreation the saved bundle wins; on first launch the intent extras are used. With
        // neither, the fields stay null and idolLevel keeps its "" default.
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
            idolLevel = getIntent().getExtras().getString("idol_level", "");

        }

        // Connecting here lets the socket come up before initialize, in onResume, registers
        // listeners and emits cm_room_auth.
        SocketSingleton.instance().connectSocket();

        setContentView(R.layout.activity_room_new);

        screenOverlay = (ImageView) findViewById(R.id.screenOverlay);
        // The overlay shows the room avatar until videoStatus sees the player's rendering event
        // and hides it.
        showOverlay(true);

        tvVisitor = (TextView) findViewById(R.id.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fullScreenListener = new FullScreenListener();
        }

        // The stream key is visitedUserName appended to a fixed RTMP base path, so a null name
        // produces a URL ending in "null".
        videoUrl = "rtmp://203.0.113.58/live/" + visitedUserName;
        player = new GiraffePlayer(this);
        player.live(true);
        player.setScaleType("fillAll");

        player.setDefaultRetryTime(2000);
        player.play(videoUrl);

        player.setShowNavIcon(false);


        followed = false;

        container = (LinearLayout) findViewById(R.id.container);

        // Tapping the container opens the profile dialog, which returns immediately until
        // loadUserData has set mUserData.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getimageDialog();
            }
        });

        final RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);

        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // Swiping left shows the chat overlay and swiping right hides it, leaving only the video.
        parentView.setOnTouchListener(new OnSwipeTouchListener(this) {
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


        TextView toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(idolNickname);


        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);

        // The same room avatar fills both the header circle and the full-screen placeholder
        // overlay.
        Glide.with(this).load(roomAvatar).into(avatar);
        Glide.with(this).load(roomAvatar).into(screenOverlay);

        // The local view named idolLevel shadows the field, so the next line reads the field
        // through this.idolLevel.
        FontTextView idolLevel = (FontTextView)findViewById(R.id.idolLevel);
        idolLevel.setText(this.idolLevel);

        llMission = (LinearLayout) findViewById(R.id.llMission);
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMissionDialog();
            }
        });

        // Set to false so the first onResume runs initialize.
        this.isInitialize = false;

        h = new Handler();
        final int delay = 2000; //milliseconds

        // Polling loop: each tick re-registers the player listeners and asks for up to 200
        // visitors starting at offset 0, then reposts itself. It keeps running until onDestroy
        // removes the callbacks on h.
        h.postDelayed(new Runnable() {
            public void run() {
                videoStatus();

                fetchVisitor(0,200);

                h.postDelayed(this, delay);
            }
        }, delay);
    }

    /**
     * Shows or hides the avatar overlay laid over the video surface.
     */
    private void showOverlay(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        screenOverlay.setVisibility(visibility);


    }

    private void goFullscreen() {
        setUiFlags(true);
    }

    private void exitFullscreen() {
        setUiFlags(false);
    }

    /**
     * On API 14 and above it applies the fullscreen flags or restores visible system UI, and
     * attaches the listener; on older versions it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setUiFlags(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(fullscreen ? getFullscreenUiFlags() : View.SYSTEM_UI_FLAG_VISIBLE);
                decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
            }

        }
    }

    /**
     * On API 16 and above the result adds fullscreen and layout-stable flags; below that, only low
     * profile plus hidden navigation are set.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int getFullscreenUiFlags() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        return flags;
    }

    /**
     * Called every 2 seconds by onCreate's loop, so both player listeners are set again on each
     * tick. When the stream completes, the end-of-live panel replaces the chat.
     */
    private void videoStatus() {
        player.onInfo(new GiraffePlayer.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                switch (what) {
                    case 3:
                        // video rendering started: hide the placeholder image
                        showOverlay(false);
                        break;
                    default:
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
     * Handles sm_update_request_song by reloading the whole request list for the idol_id in the
     * payload. The client is rebuilt first so the request has a Retrofit instance even before the
     * auth reply.
     */
    private Emitter.Listener onUpdateRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject data = (JSONObject) args[0];
                    String idol_id;

                    try {
                        idol_id = data.getString("idol_id");

                        initializeRetrofit();
                        sendGetAllSongListNew(idol_id);
                    } catch (JSONException e) {
                        return;
                    }


                }
            });
        }
    };

    /**
     * Last keyboard height measured by the layout listener; a drop of more than 50 px from it
     * closes the emoticon popup.
     */
    int previousHeightDiffrence = 0;
    /**
     * True while the emoticon popup is open; the love card button then acts as the chat send
     * button.
     */
    boolean sendButton = false;

    private Emitter.Listener onUserKicked = new Emitter.Listener() {
        // Handles sm_kick_user. Absent keys become null; kickUserFromRoom only exits when the room
        // and the kicked id both match the current session.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        final String roomId = data.has("roomId") ? data.getString("roomId") : null;
                        final String kickedUserId = data.has("kickedUserId") ? data.getString("kickedUserId") : null;
                        final String kickedUserGuid = data.has("kickedUserGuid") ? data.getString("kickedUserGuid") : null;
                        final String message = data.has("message") ? data.getString("message") : null;
                        kickUserFromRoom(roomId, kickedUserId, kickedUserGuid, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        // Logs a "user left" line, a participant count from a plural resource, and removes that
        // user's typing indicator. A payload without username or numUsers is ignored.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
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
     * Debounce target for the text watchers: it fires 600 ms after the last keystroke and clears
     * mTyping.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
        }

    };

    private Emitter.Listener onTyping = new Emitter.Listener() {
        // Adds a typing row for the user named in the payload; onStopTyping and onUserLeft remove
        // it again.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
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
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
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

    private Emitter.Listener onGiftSent = new Emitter.Listener() {
        // Handles sm_gift_send: for this room's gifts it confirms the user's own send, logs the
        // gift and shows it through both the brief image and the gift queue.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {

                        String gid = data.getString("gift_url");
                        String roomID = data.getString("roomId");
                        int qty = 0;

                        // qty is optional here and defaults to 0. addMessageGiftSent skips counts
                        // of 0, so a gift without qty would not be logged.
                        if (data.has("qty")) {
                            qty = data.getInt("qty");

                        }

                        String gender = data.getString("gender");
                        String username = data.getString("username");
                        String nickname = data.getString("nickName");
                        String giftId = data.getString("gift");
                        boolean isSpecial = data.getBoolean("special");
                        String giftName = data.getString("code");

                        String time = "";
                        if (data.has("time")) {
                            time = data.getString("time");
                        }

                        String rank = "";
                        if (data.has("rank")) {
                            rank = data.getString("rank");
                        }

                        //only show gift sent to visited user room
                        if (roomID != null && roomID.equalsIgnoreCase(mRoomID)) {
                            UserModel user = new UserModel();
                            user.setUsername(username);
                            user.setNickname(nickname);
                            user.setGender(gender);
                            user.setRank(rank);

                            // The toast fires only when the echoed sender is the logged-in user,
                            // confirming that the server relayed their gift.
                            if (user.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                                Toast.makeText(RoomActivityPotrait.this, "Gift successfully sent", Toast.LENGTH_SHORT).show();
                            }

                            GiftModel gift = new GiftModel();
                            gift.setGiftID(giftId);
                            gift.setGiftName(giftName);
                            gift.setGiftURL(gid);

                            // The display time in seconds is the qty value; for example, qty 5
                            // shows the gift for 5 seconds and holds its queue slot for 5 seconds.
                            int second = data.getInt("qty");

                            // Both branches show the brief image and queue the gift. Special gifts
                            // differ only in the log text ("Sent N seconds name") and carry no
                            // gender or rank.
                            if (isSpecial) {
                                showGiftImageForBriefPeriod(second, gid, roomID, 1);
                                addMessageSpecialGiftSent(user, gift, qty, time);
                                showGiftOnQueue(second, gift, roomID);
                            } else {
                                showGiftImageForBriefPeriod(second, gid, roomID, 1);
                                addMessageGiftSent(user, gift, qty, time);
                                showGiftOnQueue(second, gift, roomID);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private Emitter.Listener onLoveCardSent = new Emitter.Listener() {
        // Handles sm_lovecard_send. There is no room filter; every echoed thumb is logged, and the
        // user's own echo also clears the in-flight send flag.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    JSONObject data = (JSONObject) args[0];
                    String username;
                    String time;
                    String nickname;
                    String gender;
                    String rank;
                    try {
                        username = data.getString("username");
                        time = data.getString("time");


                        nickname = "";
                        gender = "";
                        rank = "";

                        if (data.has("nickName")) {
                            nickname = data.getString("nickName");
                        }

                        if (data.has("gender")) {
                            gender = data.getString("gender");
                        }

                        if (data.has("rank")) {
                            rank = data.getString("rank");
                        }

                        UserModel sender = new UserModel();
                        sender.setUsername(username);
                        sender.setNickname(nickname);
                        sender.setGender(gender);
                        sender.setRank(rank);



                        addMessageLoveCard(sender, time);
                    } catch (JSONException e) {
                        return;
                    }

                }
            });
        }
    };

    private Emitter.Listener onRequestSongSent = new Emitter.Listener() {
        // Handles sm_request_song: it appends the request with status 0 and hides the loader that
        // sendRequestSong turned on.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {
                        final String from_song = data.getString("from_name");
                        final String singer_name = data.getString("singer_name");
                        final String song_name = data.getString("song_title");
                        final String time = data.getString("time");

                        RequestSong rquest = new RequestSong();
                        rquest.setTime(time);
                        // The title joins song and singer, so "Song A" by "Singer B" shows as
                        // "Song A - Singer B".
                        rquest.setTitle(song_name + " - " + singer_name);
                        rquest.setPeople(from_song);
                        rquest.setStatus(0);

                        requestSongList.add(rquest);

                        requestSongAdapter.notifyDataSetChanged();
                        loadingRequestSong.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

    private Emitter.Listener onGetVisitorSent = new Emitter.Listener() {
        // Handles sm_get_visitor, the reply to fetchVisitor. It merges new visitors into
        // visitorUserList and refreshes both viewer counters.
        @Override
        public void call(final Object... args) {
            RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    JSONArray user_visitor;

                    try {
                        user_visitor = data.getJSONArray("users");

                        for (int i = 0; i < user_visitor.length(); i++) {
                            JSONObject eachUser = (JSONObject) user_visitor.get(i);

                            // A user is taken only when all ten keys are present; a user lacking
                            // any of them is skipped without an error.
                            if (eachUser.has("id")) {
                                String id = eachUser.getString("id");
                                if (eachUser.has("rank")) {
                                    String rank = eachUser.getString("rank");

                                    if (eachUser.has("username")) {
                                        String username = eachUser.getString("username");

                                        if (eachUser.has("level")) {
                                            String level = eachUser.getString("level");

                                            if (eachUser.has("reason")) {
                                                String reason = eachUser.getString("reason");

                                                if (eachUser.has("group_id")) {
                                                    String group_id = eachUser.getString("group_id");

                                                    if (eachUser.has("gender")) {
                                                        String gender = eachUser.getString("gender");

                                                        if (eachUser.has("profile_picture")) {
                                                            String profile_picture = eachUser.getString("profile_picture");

                                                            if (eachUser.has("group")) {
                                                                String group = eachUser.getString("group");

                                                                if (eachUser.has("displayname")) {
                                                                    String displayname = eachUser.getString("displayname");

                                                                    if (eachUser.has("guid")) {
                                                                        String guid = eachUser.getString("guid");

                                                                        // Keeps only group "Visitor" and excludes the idol
                                                                        // and the current user. Because the 2-second loop
                                                                        // asks for up to 200 visitors each time,
                                                                        // visitorUserSet keeps repeat replies from adding
                                                                        // the same person twice.
                                                                        if (!group.equalsIgnoreCase("UNREGISTERED_USER") && group.equalsIgnoreCase("Visitor") && !id.equalsIgnoreCase(visitedUserId) && !id.equalsIgnoreCase(session.getUserAsModel().getId())) {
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
                                                                                List<String> childCustom = new ArrayList<>();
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

                        // visitorAdapter exists only after initializeVisitorView, which runs on
                        // the live path, so the notify is guarded.
                        try {
                            visitorAdapter.notifyDataSetChanged();
                        } catch (Exception e) {

                        }

                        // The list is reattached and both counters show its size; for example, 12
                        // entries show "12" and "12 Viewers".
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
     * Fetches the visited user's profile into mUserData on the UI thread, which enables
     * getimageDialog; a failure toasts the server message.
     */
    private void loadUserData() {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(final UserModel userData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUserData = userData;
                    }
                });

            }

            @Override
            public void onFailed(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows the mission values stored by postIdolMissionNew, with the mission gift image loaded
     * into the dialog.
     */
    public void getMissionDialog(){
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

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
     * Builds and shows the profile dialog for the visited user. It reads mUserData right away, so
     * nothing is shown until mUserData is set. The follow, friend and report buttons are wired to
     * the views found in this dialog.
     */
    public void getimageDialog () {
        if (mUserData == null) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        ImageDialog = new Dialog (this);
        ImageDialog.setContentView(R.layout.dialog_user_profile);
        ImageDialog.getWindow().setBackgroundDrawable(null);
        ImageDialog.setCanceledOnTouchOutside(true);

        ImageView cover = (ImageView) ImageDialog.findViewById(R.id.backdrop);
        ImageView badgeVip = (ImageView) ImageDialog.findViewById(R.id.bgVip);
        ImageView btnReport = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        FontTextView tvlvl = (FontTextView) ImageDialog.findViewById(R.id.lvl);
        FontTextView tvnama =  (FontTextView) ImageDialog.findViewById(R.id.nama_user);
        FontTextView tvAbout = (FontTextView) ImageDialog.findViewById(R.id.tvAbout);
        final FontTextView friends = (FontTextView) ImageDialog.findViewById(R.id.friends);
        final FontTextView follower = (FontTextView) ImageDialog.findViewById(R.id.follower);
        final FontTextView following = (FontTextView) ImageDialog.findViewById(R.id.following);
        final FontTextView tvfriend = (FontTextView) ImageDialog.findViewById(R.id.tvFriend);
        final FontTextView tvfollow = (FontTextView) ImageDialog.findViewById(R.id.tvfollow);
        final LinearLayout llfriend = (LinearLayout) ImageDialog.findViewById(R.id.llFriend);
        RecyclerView rvBillionaire = (RecyclerView) ImageDialog.findViewById(R.id.rvBillionaire);

        ImageDialog.show();

        //Set adapter for top billionaire
        VisitorAdapter adapter = new VisitorAdapter(RoomActivityPotrait.this, billionaireUserList);
        rvBillionaire.setAdapter(adapter);

        LinearLayoutManager layoutManager
                = new LinearLayoutManager(RoomActivityPotrait.this);

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvBillionaire.setLayoutManager(layoutManager);

        // Both requests use mUserData's id; getInfoUserRoom fills the three counters through
        // chained calls.
        getTopBillionaire(rvBillionaire);
        getInfoUserRoom(friends,follower,following);

            // Derives friendStatus from the cached profile; a status string outside these five
            // cases leaves the previous value.
            switch (mUserData.getFriendStatus()) {
                case "NOT_YET" :
                    friendStatus = 2;
                    break;

                case "WAITING" :
                    friendStatus = 4;
                    break;

                case "REQUESTED" :
                    friendStatus = 3;
                    break;

                case "FRIEND" :
                    friendStatus = 1;
                    break;

                case "BLOCK" :
                    friendStatus = 5;
                    break;

            }

        String friendBtnText = "";
        // Codes 1 to 4 get a button label. BLOCK (5) and the initial 0 leave it empty, which hides
        // the friend button.
        switch (friendStatus) {

            case 1:
                friendBtnText = "Unfriend";
                break;

            case 2:
                friendBtnText = "Add Friend";
                break;

            case 3:
                friendBtnText = "Cancel Request";
                break;

            case 4:
                friendBtnText = "Accept Request";
                break;

        }

        if (friendBtnText.length() != 0) {
            tvfriend.setText(friendBtnText);
        } else {
            tvfriend.setVisibility(View.GONE);
        }

        Glide.with(this).load(roomAvatar).into(cover);
        tvlvl.setText("Lv. "+ idolLevel);
        // An empty display name falls back to the nickname.
        tvnama.setText(mUserData.getDisplayName().isEmpty() ? mUserData.getNickname() : mUserData.getDisplayName());
        tvAbout.setText(mUserData.getAbout());

        // The VIP badge is shown only when vip is exactly "1".
        if (mUserData.getVip().equals("1")) {
            badgeVip.setVisibility(View.VISIBLE);
        } else {
            badgeVip.setVisibility(View.GONE);
        }

        final LinearLayout follow = (LinearLayout) ImageDialog.findViewById(R.id.follow);
        // fetchData refreshes mUserData and then runs checkSubscription, which sets the follow
        // label and shows the button.
        fetchData(follow,tvfollow);

        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current follow state. The counters are refetched
                // right away, so they may be read before the follow request completes.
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

        ImageView report = (ImageView) ImageDialog.findViewById(R.id.btn_report);
        report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ActivityNewMessage.class);
                    v.getContext().startActivity(intent);
                }
            });

        // Loads the report reasons and opens getReportDialog once they arrive.
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchReportList();
            }
        });

    }

    /**
     * Lists reasonList in a dialog. Tapping row i reports the visited user with reason id i + 1,
     * matching the 1-based keys read by fetchReportList; for example, the third row sends "3".
     */
    public void getReportDialog () {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        RoomDialog = new Dialog (this);
        RoomDialog.setContentView(R.layout.dialog_report_list);

        ListView lvReport = (ListView) RoomDialog.findViewById(R.id.lvReport);

        ArrayAdapter<String> adp =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, reasonList);

        lvReport.setAdapter(adp);


        lvReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(RoomActivityPotrait.this,
                        "Host reported!", Toast.LENGTH_SHORT).show();

                int current = i + 1;
                postReport(session.getUserAsModel().getId(),mUserData.getId(), ""+current);
                RoomDialog.dismiss();

            }
        });

        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);
        RoomDialog.show();

    }

    /**
     * Rebuilds reasonList from the report-list endpoint and opens getReportDialog only after
     * parsing succeeds; a false status toasts the server message.
     */
    private void fetchReportList() {
        reasonList = new ArrayList<>();

        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.getReportList();
        homeBannerResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    JSONArray data = jsonObj.getJSONArray("data");

                                    for (int i = 0; i < data.length(); i++) {
                                        // each reason is keyed by its 1-based position
                                        int newInt = i + 1;

                                        JSONObject idolData = (JSONObject) data.get(i);
                                        String reason_id = idolData.getString("" + newInt);

                                        reasonList.add(reason_id);
                                    }

                                    getReportDialog();

                                } else {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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
            public void failure(TwitterException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed fetching banner", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Posts a report for user_id against host_id and toasts the server's message whether status is
     * true or false.
     */
    private void postReport(String user_id,String host_id, String reason_id) {
        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> homeBannerResults = idolService.postReportHost(user_id, host_id, reason_id);
        homeBannerResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                } else {
                                    String message = jsonObj.getString("message");
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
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
            public void failure(TwitterException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed fetching banner", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the friend action that matches friendStatus for targetID; on success it posts the
     * visited user's guid on the bus.
     */
    private void friendAction(String targetID, final LinearLayout followButton, final FontTextView tvfollow) {

        String API = "";



        // Status 1 unfriends, 2 adds, 3 cancels the pending request and 4 accepts; other values
        // leave the action name empty.
        switch (friendStatus) {
            case 1:
                API = "friendUnfriend";
                break;

            case 2:
                API = "friendAdd";
                break;

            case 3:
                API = "friendCancelRequest";
                break;

            case 4:
                API = "friendAccept";
                break;
        }

        // Callbacks come back off the UI thread, so the success and failure handlers post to it
        // before showing toasts.
        friendActionConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int type) {
                final String jsonString = (String) o;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                            if (success){
                                Toast.makeText(RoomActivityPotrait.this, "friend action taken successfully ", Toast.LENGTH_SHORT).show();
                                if (mUserData != null) {
                                    notifyWithGuid(mUserData.getGuid());
                                }

                            }
                            else {
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object o, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Failed on doing friend action", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object o, int type) {

            }

            @Override
            public void callBackOnConnect(Object o, int type) {

            }

            @Override
            public void callBackBegin(Object o, int type) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }

        }, "https://backend.example/index.php?r=api/" + API, false, 0, "Friend Action");

        // The user id, target id and session token are sent as a POST.
        HashMap<String, String> params = new HashMap<>();

        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", targetID);
        params.put("token", session.getUserAsModel().getToken());

        friendActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Loads the top supporters for the visited user into billionaireUserList and binds them to the
     * dialog's RecyclerView.
     */
    private void getTopBillionaire(final RecyclerView rvBillionaire) {

        APIService idolService =
                retrofit.create(APIService.class);

        Call<ResponseBody> topBillionaireResults = idolService.getTopBillionaire(mUserData.getId());
        topBillionaireResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {

                                    JSONArray data = jsonObj.getJSONArray("data");


                                    // Uses the array at index 3 of data. The list is cleared
                                    // first, so reopening the dialog replaces entries rather than
                                    // appending.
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

                                        // Fields the response lacks are set to empty strings, so
                                        // VisitorAdapter never receives nulls for them.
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
                                    billionaireAdapter = new VisitorAdapter(RoomActivityPotrait.this, billionaireUserList);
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
            public void failure(TwitterException e) {

            }
        });
    }

    /**
     * Fills three counters with array lengths, in sequence: friends first, then followers, then
     * following. Each request starts only after the previous one returned status true.
     */
    private void getInfoUserRoom(final FontTextView friend, final FontTextView follower, final FontTextView following){
        APIService idolService =
                retrofit.create(APIService.class);


        Call<ResponseBody> infoUserResults = idolService.getFriendList(mUserData.getId());
        infoUserResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();

                    try {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        boolean success = jsonObj.getBoolean("status");
                        if (success) {
                            JSONArray data = jsonObj.getJSONArray("data");

                            friend.setText(""+data.length());

                            APIService idolService =
                                    retrofit.create(APIService.class);


                            // The same large second argument is passed to both follower calls;
                            // each counter shows the length of the returned data array.
                            Call<ResponseBody> followerResults = idolService.getFriendFollower(mUserData.getId(),"1000000");
                            followerResults.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void success(Result<ResponseBody> result) {
                                    try {
                                        final String jsonString = result.data.string();

                                        try {
                                            JSONObject jsonObj = new JSONObject(jsonString);
                                            boolean success = jsonObj.getBoolean("status");
                                            if (success) {
                                                JSONArray data = jsonObj.getJSONArray("data");

                                                follower.setText(""+data.length());

                                                APIService idolService =
                                                        retrofit.create(APIService.class);


                                                Call<ResponseBody> followerResults = idolService.getFriendFollowing(mUserData.getId(),"1000000");
                                                followerResults.enqueue(new Callback<ResponseBody>() {
                                                    @Override
                                                    public void success(Result<ResponseBody> result) {
                                                        try {
                                                            final String jsonString = result.data.string();

                                                            try {
                                                                JSONObject jsonObj = new JSONObject(jsonString);
                                                                boolean success = jsonObj.getBoolean("status");
                                                                if (success) {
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
                                                    public void failure (TwitterException e){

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
                                public void failure(TwitterException e) {

                                }
                            });

                        }
                        else {
                            String message = jsonObj.getString("message");
                            Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException e) {

            }
        });
    }

    /**
     * Only the label changes: "Unfollow" when followed, otherwise "Follow".
     */
    private void handleFollowingBtn( LinearLayout followButton, FontTextView tvfollow) {
        if(followed) {
            tvfollow.setText("Unfollow");

        } else {
            tvfollow.setText("Follow");
        }
    }

    /**
     * Refreshes mUserData for the visited user and then checks whether the user already follows
     * them.
     */
    private void fetchData( final LinearLayout followButton, final FontTextView tvfollow) {
        session.fetchData(visitedUserId, this, new UserSessionManager.FetchDataCallback() {

            @Override
            public void onSuccess(UserModel data) {
                mUserData = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSubscription( followButton, tvfollow);
                    }
                });

            }

            @Override
            public void onFailed(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        });

    }

    /**
     * Sets followed from the endpoint's boolean status and shows the follow button. A parse error
     * or connection failure hides the button so it cannot act on an unknown state.
     */
    private void checkSubscription(final LinearLayout followButton, final FontTextView tvfollow) {

        checkSubscriptionConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object o, int type) {
                final String jsonString = (String) o;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            followed = jsonObj.getBoolean("status");

                            followButton.setVisibility(View.VISIBLE);
                            handleFollowingBtn(followButton, tvfollow);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(RoomActivityPotrait.this, "Failed on parsing data", Toast.LENGTH_SHORT).show();
                            followButton.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void callBackOnFailed(Object o, int type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Failed on check subscription", Toast.LENGTH_SHORT).show();
                        followButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object o, int type) {

            }

            @Override
            public void callBackOnConnect(Object o, int type) {

            }

            @Override
            public void callBackBegin(Object o, int type) {

            }

            @Override
            public void showPopUpMessage(String s, String s1, View.OnClickListener onClickListener) {

            }

        }, "https://backend.example/index.php", false, 0, "Check Subscription");

        HashMap<String, String> params = new HashMap<>();

        params.put("r", "api/IsSubscribedByUser");
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", visitedUserId);

        checkSubscriptionConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Posts an EventNotifyGuid for guid on the bus; errors are only printed.
     */
    private void notifyWithGuid (String guid) {
        try {
            EventNotifyGuid notifyGuid = new EventNotifyGuid();
            notifyGuid.setGuid(guid);
            mBus.post(notifyGuid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscribes when follow is true and unsubscribes otherwise. followed and the label change
     * only after the server reports success.
     */
    private void followAction(final boolean follow, final LinearLayout followButton, final FontTextView tvfollow){

        followActionConnection = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object value, int type) {
                final String jsonString = (String) value;

                RoomActivityPotrait.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");

                            if(success){
                                followed = follow;
                                handleFollowingBtn(followButton, tvfollow);
                                //check if notifier on
                                if(mUserData != null){
                                    notifyWithGuid(mUserData.getGuid());
                                }
                            }
                            else{
                                String message = jsonObj.getString("message");
                                Toast.makeText(RoomActivityPotrait.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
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
        params.put("user_id", session.getUserAsModel().getId());
        params.put("target_id", visitedUserId);
        params.put("token", session.getUserAsModel().getToken());

        followActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    } // end of followAction function



    /**
     * Saves the room extras under the same keys onCreate reads, so a recreated activity rejoins
     * the same room.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("room_guid", selectedGuid);
        savedInstanceState.putString("room_user_id", visitedUserId);
        savedInstanceState.putString("room_user_name", visitedUserName);
        savedInstanceState.putBoolean("room_is_live", isLive);
        savedInstanceState.putString("room_avatar", roomAvatar);
        savedInstanceState.putString("room_display_name", idolNickname);


    }

    /**
     * Registers for bus events, marks this room's chat mate active and resumes the player. The
     * first time it calls initialize, then focuses the input of the active chat frame.
     */
    @Override
    protected void onResume(){
        super.onResume();
        mBus.register(this);

        setActiveChatMate();

        if (player != null) {
            player.onResume();
        }

        if(!isInitialize){
            initialize();
        }

        if(isFramePublic){
            mInputMessageView.requestFocus();
        }
        else if(isFramePrivate){
            mInputPrivateMessageView.requestFocus();
        }

    }//end of onResume

    /**
     * Undoes onResume: it clears the active chat mate, pauses the player and unregisters from the
     * bus, so private-chat events are not delivered while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        deactiveChatMate();

        if (player != null) {
            player.onPause();
        }


        mBus.unregister(this);
        h.removeCallbacksAndMessages( this );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Removes each socket listener that initialize registered, using the same event and listener
     * pairs, then stops the loops, the player and the pending requests.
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


        // A null token removes every callback on h, which ends the 2-second polling loop.
        h.removeCallbacksAndMessages( null );

        // Restores visible system UI before the player is destroyed.
        exitFullscreen(); //exitfullscreen
        if (player != null) {
            player.onDestroy();
        }

        if(loveCardPollingTimer!=null) {
            loveCardPollingTimer.cancel();
            loveCardPollingTimer = null;
        }
        //cancel and release pending connections
        //friend related
        if(friendActionConnection != null){
            try{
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

        // Drops a pending gift-queue advance so it cannot run after destruction.
        if(giftQueueHandler != null){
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

    /**
     * Returns true without inflating a menu, so the toolbar shows no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_profile) {

        }

        return false;
    }

    /**
     * The first press arms a 2-second window and toasts. A second press within it calls super
     * first; then either the gift panel slides out or the socket disconnects and the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            if(isGiftActive){
                //hide
                YoYo.with(Techniques.SlideOutDown)
                        .duration(500)
                        .playOn(giftRootLayout);
                giftRootLayout.setVisibility(View.GONE);
                isGiftActive = false;
            }
            else{
                SocketSingleton.instance().disconnectSocket();
                finish();
            }
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Disarms the window after 2000 ms, so the next press starts over.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Applies an edited timeline item returned by CommentActivity. A missing position_ref defaults
     * to -1 and leaves the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == REQUEST_COMMENT) {
            int positionRef = data.getIntExtra("position_ref", -1);

            if (positionRef != -1) {
                TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");

                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * While the emoticon popup is showing, any key only closes it and restores the thumb button.
     * The catch covers the case where popupWindow was never created and falls back to default key
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean value = false;
        try {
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

    /**
     * Hides the soft keyboard for the focused view; it does nothing when no view has focus.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    private boolean checkVitamioLibs() {
        return true;
    }





    /**
     * One-time setup, guarded by isInitialize. It creates the adapters and session, registers the
     * socket listeners, builds the views, and only then emits cm_room_auth through startSignIn, so
     * the auth reply reaches onLogin and onRoomAuthSent.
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

        // The session must exist before initializeView, because loadUserData inside it calls
        // session.fetchData.
        session = new UserSessionManager(self);
        userPrefData = session.getUserDetails();
        loggedInUser = session.getUserAsModel();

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

        // initializeView must run before intializePublicChatView and checkKeyboardHeight, which
        // use the views and parentLayout it finds.
        initializeView();

        intializePublicChatView();

        checkKeyboardHeight(parentLayout);

        // Only a live room sets up the emoticon popup, the request-song list and the visitor
        // adapter; otherwise the end-of-live panel is shown.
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
                frameRequestSong.setVisibility(View.GONE);
                isFramePublic = true;
            }
        });

        // The Retrofit client has to exist before postIdolMissionNew enqueues its request below.
        initializeRetrofit();

        getIdolData();
        initializeData();

        startSignIn();
        postIdolMissionNew();
    }

    /**
     * Finds the room views, hides the gift and avatar displays, builds the queue runnables, and
     * creates the visitor lists and sets before loadUserData runs.
     */
    private void initializeView() {

        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);

        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);

        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        viewer=(TextView) findViewById(R.id.viewer);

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

        // The end-of-live panel's OK button closes the room.
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new OnClickListener() {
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

        // Advances giftQueue: it hides the current gift, drops index 0, then shows the new head
        // for its own time. For example, with gifts of 3 s and 5 s queued, the second appears 3 s
        // after the first and hides 5 s later.
        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
                if (giftQueue.size() > 0) {
                    giftQueue.remove(0);
                }
                if (giftQueue.size() > 0) {

                    Glide.with(self)
                            .load(giftQueue.get(0).getGift().getGiftURL())
                            .into(giftDisplay);

                    giftDisplay.setVisibility(View.VISIBLE);

                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable,
                            giftQueue.get(0).getVisibleTime() * 1000);

                }
            }
        };

        // Advances avatarQueue the same way, showing each next avatar for (360/40)*1000 = 9000 ms.
        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                if (avatarQueue.size() > 0) {
                    avatarQueue.remove(0);
                }
                if (avatarQueue.size() > 0) {

                    Glide.with(RoomActivityPotrait.this)
                            .load(avatarQueue.get(0).getDisplayImage())
                            .into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());

                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);

                    avatarQueueHandler = new Handler();
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable,
                            (360/40)*1000);

                }
            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);

        mMessagesView = (RecyclerView) findViewById(R.id.messages);

        songRequestInput = findViewById(R.id.songRequestInput);
        frameRequestSong = findViewById(R.id.frameRequestSong);

        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);

        visitorUserList = new ArrayList<VisitorUserModel>();
        billionaireUserList = new ArrayList<VisitorUserModel>();
        visitorUserSet = new HashSet<String>();
        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);
        // Initialize the adapter
        VisitorAdapter adapter = new VisitorAdapter(this, visitorUserList);
        // Connect the adapter with the recycler view
        visitorRv.setAdapter(adapter);
        // Give the recycler view a horizontal layout manager
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);

        loadUserData();

    }

    /**
     * Ends the live view: it hides the loader and overlay, hides the chat and shows the
     * end-of-live panel with pnInfo1 and pnInfo2 hidden.
     */
    private void showVideoPlaceHolder() {

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            showOverlay(false);
        }

        chatRootLayout.setVisibility(View.GONE);

        pnEndLive.setVisibility(View.VISIBLE);
        pnInfo1.setVisibility(View.GONE);
        pnInfo2.setVisibility(View.GONE);

    }

    /**
     * Sets up the live-only parts; any exception during setup is printed and reported with a toast
     * instead of crashing the screen.
     */
    private void initializeVideoStream() {

        try {
            initializeEmoticonFeature();
            initializeRequestSongView();
            initializeVisitorView();
        } catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Failed initialize video stream",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Starts the thumb counter at 0 until getUserPropertiesNew or the polling updates it.
     */
    private void initializeData() {
        setLoveCardCounter(0);
    }

    /**
     * Builds the emoticon popup. It has one pager page holding every emoticon name from the shared
     * code map, a backspace key, and a dismiss listener that hides the spacer.
     */
    private void initializeEmoticonFeature() {

        // Uses the dimension resource as the keyboard height until a real keyboard is measured.
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpheight);

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);

        ArrayList<ArrayList<String>> emoticons = new ArrayList<ArrayList<String>>();

        ArrayList<String> emotioconInAPage = new ArrayList<String>();
        for (Map.Entry<String, String> entry : IdolinkzSingleton.getInstance().emoticonCodeMap.entrySet()) {
            String emoticonName = entry.getKey();

            emotioconInAPage.add(emoticonName);

        }

        // A single page, so the one list built above is added once.
        int numberOfPage = 1;

        for (int i = 0; i < numberOfPage; i++) {
            emoticons.add(emotioconInAPage);
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, this,
                emoticons);
        pager.setAdapter(adapter);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) popUpView.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setBackgroundColor(getResources().getColor(R.color.White));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabView(R.layout.sliding_tab_emoticon, R.id.tabIcon);
        mSlidingTabLayout.setViewPagerAndHideIfSinglePager(pager);

        // The popup is created non-focusable, so the chat input keeps focus and its keyboard while
        // emoticons are picked.
        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);
        backSpace.setOnTouchListener(new RepeatListener(400, 100, new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Backspace is simulated as a KEYCODE_DEL event sent to the public input, or to
                // the private input when isFramePublic is false.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,6);

                if (isFramePublic) {
                    mInputMessageView.dispatchKeyEvent(event);
                } else {
                    mInputPrivateMessageView.dispatchKeyEvent(event);
                }

            }
        }));

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsCover.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Detects the soft keyboard by comparing the root view height with the visible frame's bottom
     * on each layout pass; it also closes the emoticon popup when the keyboard drops.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                Rect r = new Rect();
                                parentLayout.getWindowVisibleDisplayFrame(r);

                                int screenHeight = parentLayout.getRootView()
                                        .getHeight();

                                // For example, a root of 1920 px with a visible bottom at 1120
                                // gives 800. That exceeds 100, so the keyboard counts as visible
                                // and its height becomes 800.
                                int heightDifference = screenHeight - (r.bottom);

                                // A shrink of more than 50 px, for example from 800 to 0, means
                                // the keyboard closed, so the popup that was standing in for it is
                                // dismissed.
                                if (previousHeightDiffrence
                                        - heightDifference > 50) {

                                    try {
                                        popupWindow.dismiss();
                                        setSendButton(false);
                                    } catch (Exception ex) {
                                    }

                                }

                                previousHeightDiffrence = heightDifference;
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
     * Accepts only heights above 100 px, stores the height and resizes emoticonsCover to match on
     * the UI thread.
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
     * Wires the public chat and gift lists and the public input, plus the emoticon, song, gift and
     * thumb buttons.
     */
    private void intializePublicChatView() {
        mMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mMessagesView.setAdapter(mAdapter);
        // Touching a message list closes the keyboard and the emoticon popup and restores the
        // thumb button; returning false lets the list still scroll.
        mMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible)
                    hideKeyboard();
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                setSendButton(false);

                return false;
            }
        });

        mGiftMessagesView.setLayoutManager(new LinearLayoutManager(self));
        mGiftMessagesView.setAdapter(mGiftAdapter);
        mGiftMessagesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (isKeyBoardVisible)
                    hideKeyboard();
                if (popupWindow.isShowing())
                    popupWindow.dismiss();

                setSendButton(false);

                return false;
            }
        });

        mInputMessageView = (EditText) findViewById(R.id.message_input);
        mInputMessageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (popupWindow.isShowing())
                        setSendButton(false);
                    popupWindow.dismiss();
                } catch (Exception ex) {
                }

            }
        });

        mInputMessageView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                        // IME_NULL covers a hardware Enter, while SEND and DONE come from the soft
                        // keyboard's action key.
                        if (id == EditorInfo.IME_NULL ||
                                id == EditorInfo.IME_ACTION_SEND ||
                                id == EditorInfo.IME_ACTION_DONE) {

                            attemptSend();
                            return true;
                        }
                        return false;
                    }
                });

        mInputMessageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing is tracked only after onLogin set mUsername and while the socket is
                // connected.
                if (mUsername == null) return;
                if (!SocketSingleton.instance().isSocketConnected()) return;

                if (!mTyping) {
                    mTyping = true;
                }

                // Debounce: each keystroke cancels the pending timeout and reposts it, so with
                // keystrokes 200 ms apart mTyping stays true until 600 ms after the last one.
                mTypingHandler.removeCallbacks(onTypingTimeout);
                mTypingHandler.postDelayed(onTypingTimeout, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        giftRootLayout = (LinearLayout) findViewById(R.id.giftRootLayout);
        ImageView emotButton = (ImageView) findViewById(R.id.emot_button);

        emotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Toggles the popup at the keyboard height. The spacer is shown only when no
                    // keyboard is open, since the popup then needs room below the input.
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
                } catch (Exception e) {

                }

            }
        });

        View giftButton = findViewById(R.id.gift);
        View songButton = findViewById(R.id.song);

        songButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewRequestSongFrame();
            }
        });

        giftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKeyBoardVisible)
                    hideKeyboard();
                try {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        setSendButton(false);
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    }
                } catch (Exception e) {

                }
                // Any open emoticon popup is closed first; the gift popup's send callback routes
                // to sendGift, and dismissing it refocuses the chat input.
                giftPopup = new GiftPopup();

                GiftPopup.showGiftPopup(self, new GiftInterface() {

                    @Override
                    public void onSendGift(GiftModel sentGift, int qty) {
                        sendGift(sentGift, qty);
                    }

                    @Override
                    public void onSelectGift(GiftModel gift) {
                    }

                    @Override
                    public void onGiftPopUpDismissed() {
                        mInputMessageView.requestFocus();
                    }
                }, session.getUserAsModel().getId(), session.getUserAsModel()
                        .getToken());
            }
        });

        loveCardButton = findViewById(R.id.loveCardButton);
        tvLoveCardCounter = (TextView) findViewById(R.id.loveCardCounter);

        loveCardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button sends a thumb normally, and sends the chat message while the
                // emoticon popup has turned it into a send button.
                if (sendButton == false) {
                    sendLoveCard();
                } else {
                    attemptSend();
                }
            }
        });

    }

    /**
     * Swaps the button between send mode and thumb mode; the counter is hidden in send mode so it
     * does not overlap the send icon.
     */
    private void setSendButton(boolean open) {

        if (open) {
            sendButton = true;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_send));

            tvLoveCardCounter.setVisibility(View.INVISIBLE);
        } else {
            sendButton = false;
            loveCardButton.setBackground(getResources().getDrawable(R.drawable.fab_like));

            tvLoveCardCounter.setVisibility(View.VISIBLE);
        }


    }

	/**
	 * Wires the private chat list and a chat box inflated with no parent; its send button and IME
	 * action go through sendPrivateMsgThroughAPI, and its emoticon button toggles the shared
	 * popup.
	 */
	private void initializePrivateChatView() {
		mPrivateMessagesView.setLayoutManager(new LinearLayoutManager(RoomActivityPotrait.self));
		mPrivateMessagesView.setAdapter(mAdapterPrivate);
		mPrivateMessagesView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isKeyBoardVisible)
					hideKeyboard();
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				RoomActivityPotrait.this.setSendButton(false);
				return false;
			}
		});
		final LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View chatBox = layoutInflater.inflate(R.layout.chat_box, null);

		mInputPrivateMessageView = (EditText) chatBox
				.findViewById(R.id.message_input);
		mInputPrivateMessageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				RoomActivityPotrait.this.setSendButton(false);
			}
		});
		mInputPrivateMessageView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
							sendPrivateMsgThroughAPI();
							return true;
						}
						return false;
					}
				});
		mInputPrivateMessageView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mUsername == null || !SocketSingleton.instance().isSocketConnected())
					return;
				if (!mTyping) {
					mTyping = true;
				}

				mTypingHandler.removeCallbacks(onTypingTimeout);
				mTypingHandler.postDelayed(onTypingTimeout, 600);
			}

			public void afterTextChanged(Editable s) {
			}
		});
		ImageView sendButton = (ImageView) chatBox
				.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPrivateMsgThroughAPI();
			}
		});
		ImageView emotButton = (ImageView) chatBox.findViewById(R.id.emot_button);
		emotButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggle the emoticon popup
				if (!popupWindow.isShowing()) {
					
					// Match the popup height to the current keyboard height
					popupWindow.setHeight(keyboardHeight);
					
					// If keyboard is visible, simply set the smiley GridView
					// visible.
					if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(LinearLayout.GONE);
					} else {
						emoticonsCover.setVisibility(LinearLayout.VISIBLE);
					}

					popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM,
							0, 0);
					RoomActivityPotrait.this.setSendButton(true);
				} else {
					popupWindow.dismiss();
					RoomActivityPotrait.this.setSendButton(false);
				}
			}
		});
	}
	
	/**
	 * The song input is hidden when the viewer is the idol, and shown to everyone else. The list
	 * starts empty with an empty view, then loads from the server.
	 */
	private void initializeRequestSongView() {

		// Initialize loading component
		loadingRequestSong.setVisibility(View.GONE);
		
		// Song request input
		if (session.getUserAsModel().getId().equalsIgnoreCase(visitedUserId)) {
			songRequestInput.setVisibility(View.GONE);
		} else {
			songRequestInput.setVisibility(View.VISIBLE);
		}
		
		// Listview for song request list
		requestSongListView = (ListView) findViewById(R.id.songListView);
		requestSongListView.setAdapter(requestSongAdapter);
		LayoutInflater inflater = getLayoutInflater();
		View emptyList = inflater.inflate(R.layout.empty_list_layout, (ViewGroup)findViewById(R.id.emptyListContainer));
		requestSongListView.setEmptyView(emptyList);
		
		Button reqButton = (Button) findViewById(R.id.req_song);
		songNameTextView = (TextView) findViewById(R.id.song_name);
		singerNameTextView = (TextView) findViewById(R.id.singer_name);

		reqButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// String.valueOf never yields null here, so the test that matters is empty text or
				// the literal "null"; either one blocks the request.
				String songName = String.valueOf(songNameTextView.getText());
				String singerName = String.valueOf(singerNameTextView.getText());
				if (songName == null || songName.isEmpty() || songName.equals("null") ||
						singerName == null || singerName.isEmpty() || singerName.equals("null")) {
					Toast.makeText(RoomActivityPotrait.self, "Song & Singer name cannot empty!", Toast.LENGTH_SHORT).show();
				} else {
					loadingRequestSong.setVisibility(View.VISIBLE);
					RoomActivityPotrait.this.sendRequestSong(songName, singerName);
				}
				
				// Both fields are cleared on every tap, whether or not the request was sent.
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
	 * Binds the shared visitor adapter and counters, then asks the socket for the first 5
	 * visitors.
	 */
	private void initializeVisitorView() {
		countHeaderList = 0;
		visitorAdapter = new VisitorAdapter(RoomActivityPotrait.this, visitorUserList);
		viewer.setText(visitorUserList.size() + "" );
		tvVisitor.setText( visitorUserList.size() + " Viewers");
		visitorRv.setAdapter(visitorAdapter);
		RoomActivityPotrait.this.fetchVisitor(0, 5);
	}
	

	// Public Chat View's Method
	private void viewPublicFrame() {
		// Each view*Frame method deselects the previous icon, selects its own and resets all six
		// frame flags, which control where input and emoticons go.
		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}

		// Change current selected icon & flag
		iconPublicChat.setSelected(true);
		currentSelectedIcon = iconPublicChat;
		isFramePublic = true;
		isFramePrivate = false;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);
		
		// Focus on input text area
		mInputMessageView.requestFocus();
	}
	
	// Private Chat View's Method
	private void viewPrivateFrame() {
		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}

		// Change current selected icon & flag
		iconPrivateChat.setSelected(true);
		currentSelectedIcon = iconPrivateChat;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);
		
		// Focus on input text area
		mInputPrivateMessageView.requestFocus();
	}
	
	// Request Song View's Method
	private void viewRequestSongFrame() {
		// Hide the emoticon popup
		try {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				RoomActivityPotrait.this.setSendButton(false);
				emoticonsCover.setVisibility(View.GONE);
			}
		} catch (Exception ex) {}
		isFramePublic = false;
		isFramePrivate = false;
		isFrameRequestSong = true;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Show Request Song Frame
		frameRequestSong.setVisibility(View.VISIBLE);

		// Show toast if list is empty
		if (loadingRequestSong.getVisibility() != View.VISIBLE) {
			if (requestSongList != null) {
				if (requestSongList.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Song request list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
		
	}
	
	// Timeline View's Method
	private void viewTimelineFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconTimeline.setSelected(true);
		currentSelectedIcon = iconTimeline;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = true;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (loadingTimelineList.getVisibility() != View.VISIBLE) {
			if (timelines != null) {
				if (timelines.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Timeline is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	/**
	 * Selects the avatar frame and toasts when no avatars are in the grid.
	 */
	private void viewAvatarFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconAvatar.setSelected(true);
		currentSelectedIcon = iconAvatar;
		isFramePublic = false;
		isFramePrivate = true;
		isFrameRequestSong = false;
		isFrameVisitor = false;
		isFrameTimeline = false;
		isFrameAvatar = true;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (avatarGridList != null) {
			if (avatarGridList.size() == 0) {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RoomActivityPotrait.this, "Avatar list is empty", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	// Visitor View's Method
	private void viewVisitorFrame() {
		// Hide Keyboard for Emoticons
		if (isKeyBoardVisible)
			hideKeyboard();

		if (currentSelectedIcon != null) {
			// Set back icon to the unselect version
			currentSelectedIcon.setSelected(false);
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			RoomActivityPotrait.this.setSendButton(false);
			emoticonsCover.setVisibility(View.GONE);
		}
		// Change current selected icon & flag
		iconVisitor.setSelected(true);
		currentSelectedIcon = iconVisitor;
		isLoadingVisitor = false;
		isFramePublic = false;
		isFramePrivate = false;
		isFrameRequestSong = false;
		isFrameVisitor = true;
		isFrameTimeline = false;
		isFrameAvatar = false;
		
		// Hide Request Song Frame
		frameRequestSong.setVisibility(View.GONE);

		// Show toast if list is empty
		if (loadingVisitorList.getVisibility() != View.VISIBLE) {
			if (visitorUserList != null) {
				if (visitorUserList.size() == 0) {
					RoomActivityPotrait.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RoomActivityPotrait.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				RoomActivityPotrait.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(RoomActivityPotrait.this, "Visitor list is empty", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}

	/**
	 * Stores and shows the new balance. The guard tests the current counter before replacing it,
	 * and the update runs on the UI thread because network callbacks call this method.
	 */
	private void setLoveCardCounter(int counter) {
		if (loveCardCounter >= 0) {
			loveCardCounter = counter;
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					((TextView) RoomActivityPotrait.this.findViewById(R.id.loveCardCounter)).setText(String.valueOf(loveCardCounter));
				}
			});
		}
	}
	
	/**
	 * Sends only while at least one thumb is left; otherwise it toasts that the balance is empty.
	 */
	private void sendLoveCard() {
		if (loveCardCounter > 0) {
			RoomActivityPotrait.this.attemptSendLoveCardNew();
		} else {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(RoomActivityPotrait.this, "Your thumbs is empty", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * A type 1 entry holding only text, followed by a scroll to the newest row.
	 */
	private void addLog(String message) {
		mMessages.add(new Message.Builder(1)
				.message(message)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	

	/**
	 * A type 1 entry with sender, gender and rank, used for the "Enter Room" lines.
	 */
	private void addLog(String displayName, String message, String gender, String rank) {
		mMessages.add(new Message.Builder(1)
				.message(message)
				.gender(gender)
				.vip(rank)
				.username(displayName)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	/**
	 * The plural resource picks the wording from numUsers, which is also the format argument.
	 */
	private void addParticipantsLog(int numUsers) {
		this.addLog(getResources().getQuantityString(R.plurals.message_participants, numUsers, numUsers));
	}

	/**
	 * A type 0 chat line; the overload below adds recipient fields for directed messages.
	 */
	private void addMessage(String username, String message, String time, String gender, String rank) {
		mMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.gender(gender)
				.vip(rank)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}
	
	private void addMessage(String username, String message, String time, String gender, String rank, String toDisplayName, String toGender, String toRank) {
		mMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.gender(gender)
				.vip(rank)
				.toDisplayName(toDisplayName)
				.toGender(toGender)
				.toVip(toRank)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	
	/**
	 * Appends to the private list and scrolls it.
	 */
	private void addMessagePrivate(String username, String message, String time) {
		mPrivateMessages.add(new Message.Builder(0)
				.username(username)
				.message(message)
				.time(time)
				.build());
		mAdapterPrivate.notifyItemInserted(mPrivateMessages.size() - 1);
		this.scrollToBottomPrivate();
	}
	

	/**
	 * A type 3 entry reading "Sent 1 thumb". When the sender is the logged-in user, the echo also
	 * releases the send guard.
	 */
	private void addMessageLoveCard(UserModel sender, String time) {
		if (sender != null) {
			try {
				if (sender.getUsername().equalsIgnoreCase(mUsername)) {
					onAttemptSendLoveCard = false;
				}
				mMessages.add(new Message.Builder(3)
						.username(sender.getNickname())
						.message("Sent 1 thumb")
						.time(time)
						.gender(sender.getGender())
						.vip(sender.getRank())
						.build());
				mAdapter.notifyItemInserted(mMessages.size() - 1);
				this.scrollToBottom();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Logs only when sender and gift are present and count is above 0; for example, count 3 of
	 * "Rose" reads "Sent 3 Rose".
	 */
	private void addMessageGiftSent(UserModel sender, GiftModel gift, int count, String time) {
		if (sender != null && gift != null && count > 0) {
			try {
				mGiftMessages.add(new Message.Builder(4)
						.username(sender.getNickname())
						.message("Sent " + count + " " + gift.getGiftName())
						.time(time)
						.gender(sender.getGender())
						.vip(sender.getRank())
						.build());
				mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
				mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same guard as addMessageGiftSent, but the text reads "Sent N seconds name" and no gender or
	 * rank is set.
	 */
	private void addMessageSpecialGiftSent(UserModel sender, GiftModel gift, int count, String time) {
		if (sender != null && gift != null && count > 0) {
			try {
				mGiftMessages.add(new Message.Builder(4)
						.username(sender.getNickname())
						.message("Sent " + count + " seconds " + gift.getGiftName())
						.time(time)
						.build());
				mGiftAdapter.notifyItemInserted(mGiftMessages.size() - 1);
				mGiftMessagesView.scrollToPosition(mGiftMessages.size() - 1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Adds a type 2 entry; removeTyping looks for exactly this type and username.
	 */
	private void addTyping(String username) {
		mMessages.add(new Message.Builder(2)
				.username(username)
				.build());
		mAdapter.notifyItemInserted(mMessages.size() - 1);
		this.scrollToBottom();
	}

	/**
	 * Walks backwards, so removing index i never shifts entries that have not been checked yet;
	 * every matching row is removed.
	 */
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
     * Checks the gold balance through the gift endpoint; only when it succeeds does it emit
     * cm_gift_send with the gift details, which come back to every client as sm_gift_send.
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
                        // status true means the balance covered the gift; false shows the server's
                        // message instead.
                        boolean goldSufficient = jsonObj.getBoolean("status");
                        final String message = jsonObj.getString("message");
                        if (goldSufficient) {

                        JSONObject data = jsonObj.getJSONObject("data");
                        String goldBalance = "";
                        if (data.has("gold_balance")) {
                            goldBalance = data.getString("gold_balance");
                        }
                        // A non-empty gold_balance is parsed as a long into the open gift popup; a
                        // parse failure is printed and the send continues.
                        if (goldBalance != null && goldBalance.length() > 0) {
                            if (giftPopup != null) {
                                try {
                                    giftPopup.setGoldBalance(Long.parseLong(goldBalance));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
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
                            // Category "3" is sent as special with position 1; category "2" is
                            // sent as normal with position 2; any other category is normal with
                            // position 1.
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
                            // The time is the local hour and minute, for example "14:05".
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                            giftJSON.put("time", simpleDateFormat.format(new Date()).toString());
                            SocketSingleton.instance().emit("cm_gift_send", giftJSON);
                            boolean isRunningText = false;
                            try {
                                // When the response flags a running text, its URL and message are
                                // emitted as cm_running_text; a failure there does not undo the
                                // gift.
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
        HashMap<String, String> params = new HashMap<>();
        params.put("id", sentGift.getGiftID());
        params.put("qty", String.valueOf(qty));
        params.put("from", session.getUserAsModel().getId());
        params.put("to", visitedUserId);
        params.put("token", loggedInUser.getToken());
        sendGiftConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);


    }
    }

    /**
     * Posts the request over HTTP and, on success, emits cm_request_song. The loader stays on
     * until onRequestSongSent hides it, or a failure hides it here.
     */
    private void sendRequestSong(String song_name, String singer_name) {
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
     * Emits cm_get_visitor for this room only when the socket is connected; a negative offset or
     * limit sends nothing.
     */
    private void fetchVisitor(int offset, int limit) {
        if (offset >= 0 && limit >= 0) {
            if (SocketSingleton.instance().isSocketConnected()) {
                JSONObject visitorRequestJSON = new JSONObject();
                try {
                    visitorRequestJSON.put("offset", offset);
                    visitorRequestJSON.put("limit", limit);
                    visitorRequestJSON.put("roomId", mRoomID);
                    SocketSingleton.instance().emit("cm_get_visitor", visitorRequestJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
                }

            }
        }
    }


    /**
     * Replaces requestSongList with the server's list; each status string is parsed as an int, so
     * for example "0" becomes 0.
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
                                rquest.setStatus(Integer.parseInt(status_song));
                                requestSongList.add(rquest);
                            }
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
     * Sends a public chat line over the socket; the message returns as sm_chat_message and is
     * shown by onNewMessage.
     */
    private void attemptSend() {
        if (null == mUsername) return;
        if (!SocketSingleton.instance().isSocketConnected()) return;
        mTyping = false;

        String message = mInputMessageView.getText().toString().trim();
        // Blank or whitespace-only input is not sent; focus stays in the box.
        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        // The sent text is rebuilt from the view, turning emoticon spans into plain codes and then
        // censoring them, rather than reusing the trimmed string checked above.
        message = Helper.censorship(Helper.getEmoticonPlainString(mInputMessageView));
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
                // Target 0 marks a public message, the value onNewMessage treats as having no
                // recipient.
                chatJSON.put("target", 0);
                chatJSON.put("rank", session.getUserAsModel().getRank());
                SocketSingleton.instance().emit("cm_chat_message", chatJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.log(android.util.Log.ERROR, "MyApp", e.getMessage());
            }

    }

    /**
     * Hands a server-stored private message to the bus as EventSendPrivateChat, then clears the
     * private input; nothing happens while the socket is down.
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

    /**
     * VIP users, or friends of the idol (friendStatus 1), may send a private message. It is stored
     * through the API first, and the response's entry is forwarded by attemptSendPrivate.
     */
    private void sendPrivateMsgThroughAPI() {
        boolean canSendPrivateChat = false;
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
            HashMap<String, String> params = new HashMap<>();
            String message = mInputPrivateMessageView.getText().toString().trim();
            // An empty private message only refocuses the input; the connection object above is
            // then never started.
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
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage("You have to be friend first or become vip.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Builds the client on the fixed base URL with a Gson converter; each call replaces the
     * previous instance.
     */
    private void initializeRetrofit(){
        retrofit = new Retrofit.Builder()
                .baseUrl("https://beta.fanroom.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Spends thumbs through the API and emits cm_lovecard_send on success. The in-flight flag
     * blocks a second send until the echo arrives or a failure clears it.
     */
    private void attemptSendLoveCardNew() {
        if (mUsername == null || onAttemptSendLoveCard) {
            return;
        }

        onAttemptSendLoveCard = true;
        APIService sendService = retrofit.create(APIService.class);
        Call<ResponseBody> sendLoveResults = sendService.getSendLoveCard(loggedInUser.getId(), visitedUserId, String.valueOf(loveCardCounter), loggedInUser.getToken());
        sendLoveResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    JSONObject jsonObj = new JSONObject(result.data.string());
                    boolean loveCardSent = jsonObj.getBoolean("status");
                    final String message = jsonObj.getString("message");
                    if (loveCardSent) {
                        if (SocketSingleton.instance().isSocketConnected()) {
                            // The returned balance replaces the counter before the socket event is
                            // emitted.
                            if (!jsonObj.isNull("data")) {
                                JSONObject data = jsonObj.getJSONObject("data");
                                if (data != null && data.has("lovacard_balance")) {
                                    int loveCardBalance = data.getInt("lovacard_balance");
                                    setLoveCardCounter(loveCardBalance);
                                }
                            }
                            JSONObject loveCardJSON = new JSONObject();
                            try {
                                loveCardJSON.put("gender", session.getUserAsModel().getGender());
                                loveCardJSON.put("userId", session.getUserAsModel().getId());
                                loveCardJSON.put("userGUID", session.getUserAsModel().getGuid());
                                loveCardJSON.put("rank", session.getUserAsModel().getRank());
                                loveCardJSON.put("username", mUsername);
                                loveCardJSON.put("nickName", mDisplayName);
                                loveCardJSON.put("from", session.getUserAsModel().getId());
                                loveCardJSON.put("to", visitedUserId);
                                loveCardJSON.put("roomId", mRoomID);
                                SocketSingleton.instance().emit("cm_lovecard_send", loveCardJSON);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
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
                    onAttemptSendLoveCard = false;
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                } catch (IOException e) {
                    onAttemptSendLoveCard = false;
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                }
            }

            @Override
            public void failure(TwitterException exception) {
                onAttemptSendLoveCard = false;
                Crashlytics.log(Log.ERROR, "MyApp", exception.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in sending thumb", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Refreshes the session from the user-properties endpoint: idol list, avatar, thumb balance,
     * level and rank.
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
                                String goldBalance, loveCardBalance, level, vip;
                                String avatar = data.has("avatar_url") ? data.getString("avatar_url") : "";
                                goldBalance = data.has("gold_balance") ? data.getString("gold_balance") : "0";
                                loveCardBalance = data.has("lovecard_balance") ? data.getString("lovecard_balance") : "0";
                                level = data.has("level_id") ? data.getString("level_id") : "0";
                                // vip becomes "vip" when the key is present and not null,
                                // otherwise empty, and that decides the rank written to the
                                // session.
                                vip = data.has("vip") ? (!data.isNull("vip")?"vip":""):"";
                                JSONArray idolArray = data.has("idol_list") ? (!data.isNull("idol_list")?data.getJSONArray("idol_list"):null):null;
                                String idolList = "";
                                if (idolArray != null) {
                                    for (int i = 0; i < idolArray.length(); i++) {
                                        // Joins the ids with commas and no trailing comma, so
                                        // ["12","34"] becomes "12,34".
                                        idolList += idolArray.getString(i) + (i == idolArray.length()-1?"":",");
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
                            Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                Crashlytics.log(Log.ERROR, "MyApp", exception.getMessage());
            }
        });
    }

    /**
     * Reads data.total from the thumb-check endpoint into the counter; a parse error leaves the
     * counter unchanged.
     */
    private void fetchLoveCard() {
        getLoveCardConn = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {

            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                String jsonString = (String) param;
                try {
                    int loveCardNumber = new JSONObject(jsonString).getJSONObject("data").getInt("total");
                    setLoveCardCounter(loveCardNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(self, "Error in checking thumbs", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {

            }

            @Override
            public void callBackBegin(Object param, int uid) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        }, "https://api.app.example/index.php?r=api/CheckLovecard", false, 0, "Checking Gold");
        HashMap<String, String> params = new HashMap<>();
        params.put("from", loggedInUser.getId());
        params.put("token", loggedInUser.getToken());
        getLoveCardConn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * Schedules fetchLoveCard with no initial delay and then every 180000 ms; the Timer thread
     * hops to the UI thread first.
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
        }, 0, (180 * 1000));
    }

    /**
     * Emits cm_room_auth with the room id and the user's profile. An empty selectedGuid falls back
     * to a fixed room id, and the group is "Bodyguard" only when isBodyguard holds.
     */
    private void startSignIn() {
        JSONObject js = new JSONObject();
        JSONObject user = new JSONObject();

        try {
            js.put("roomId", selectedGuid.length() != 0 ? selectedGuid :
                    "979406f4-7467-4485-b6be-622ed0af137b");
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
     * Shows imageUrl when qty is 1, and a bundled drawable otherwise; the gift calls in this file
     * pass 1. Any earlier pending hide is cancelled, so the image stays up for second seconds from
     * the latest call.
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
     * Enqueues the gift. Only when it is the sole item does it show right away and schedule
     * timeToHideGiftRunnable; later items wait for that runnable to reach them.
     */
    private void showGiftOnQueue(int second, GiftModel gift, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            if (gift != null) {
                giftQueue.add(new GiftQueueItem(gift, second));
                if (giftQueue.size() == 1) {
                    Glide.with(self).load(gift.getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, second * 1000);
                }
            }
        }
    }

    /**
     * Queues an avatar that has a non-empty image and a non-null name; the first one is shown
     * immediately for 9000 ms and later ones follow through hideAvatarViewRunnable.
     */
    private void showAvatarOnQueue(AvatarModel avatar, String roomId) {
        if (roomId.equalsIgnoreCase(mRoomID)) {
            try {
                if (avatar != null) {
                    if (avatar.getDisplayImage() != null && avatar.getDisplayImage().length() > 0) {
                        if (avatar.getDisplayName() != null) {
                            avatarQueue.add(avatar);
                            if (avatarQueue.size() == 1) {
                                Glide.with(RoomActivityPotrait.this).load(avatar.getDisplayImage()).into(avatarImageView);
                                avatarDisplayName.setText(avatar.getDisplayName());
                                avatarImageView.setVisibility(View.VISIBLE);
                                avatarDisplayName.setVisibility(View.VISIBLE);
                                avatarQueueHandler = new Handler();
                                avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 9000);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.log(Log.ERROR, "MyApp", ex.getMessage());
            }
        }
    }

    /**
     * Scrolls to the adapter's last index, the row just inserted.
     */
    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    private void scrollToBottomPrivate() {
        mPrivateMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Loads the visited user's room timeline; a null file_name becomes an empty string, and a
     * false status leaves the list unchanged.
     */
    private void fetchTimeline() {
        loadingTimelineList.setVisibility(View.VISIBLE);
        timeLineConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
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
                                String errmsg = jsonObj.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingTimelineList.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php", false, 0, "Load Timeline...");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("r", "api/StreamWall");
        params.put("user_id", visitedUserId);
        params.put("stream_page", "room");
        timeLineConnection.asyncConnectRequest(params, RestClient.RequestMethod.GET);
    }

    /**
     * Opens CommentActivity with the item and its position; onActivityResult writes the edited
     * item back at that position.
     */
    @Override
    public void onComment(int position) {
        Intent commentPage = new Intent(self, CommentActivity.class);
        commentPage.putExtra("timeline_data", timelines.get(position));
        commentPage.putExtra("position_ref", position);
        self.startActivityForResult(commentPage, REQUEST_COMMENT);
    }

    /**
     * Marks the post liked and bumps its count before the request is sent, so the UI responds
     * immediately; the server's reply is parsed but changes nothing.
     */
    @Override
    public void onLike(final int position) {
        timelines.get(position).setIsLiked(true);
        timelines.get(position).increaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendLikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php?r=api/like", false, 0, "Like Timeline");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendLikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

    /**
     * The same optimistic update as onLike, in reverse: the like is cleared and the count
     * decreased first.
     */
    @Override
    public void onUnlike(final int position) {
        timelines.get(position).setIsLiked(false);
        timelines.get(position).decreaseLike();
        timelineAdapter.notifyDataSetChanged();
        sendUnlikeConnection = new Connection(self, new ConnectionInterface() {
            @Override
            public void callBackOnConnect(Object param, int uid) {
            }

            @Override
            public void callBackOnSuccess(Object param, int uid) {
                final String jsonString = (String) param;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonString);
                            boolean success = jsonObj.getBoolean("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.log(Log.ERROR, "MyApp", e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void callBackOnFailed(Object param, int uid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }

            @Override
            public void callBackOnFinish(Object param, int uid) {
            }

            @Override
            public void callBackBegin(Object param, int uid) {
            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
            }

        }, "https://api.app.example/index.php?r=api/unlike", false, 0, "Like Timeline");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oid", String.valueOf(timelines.get(position).getID()));
        params.put("user_id", loggedInUser.getId());
        params.put("omodel", "Post");
        params.put("token", loggedInUser.getToken());
        sendUnlikeConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }


    /**
     * Inserts the tapped emoticon at the cursor of the active input. Html.fromHtml builds an img
     * span whose drawable is the emoticon's own GifDrawable, sized to its intrinsic bounds.
     */
    @Override
    public void keyClickedIndex(String imageSrc, final GifImageView emoticon) {
        int i1;
        EditText mInputMsgView;
        if (isFramePublic) {
            mInputMsgView = mInputMessageView;
        } else {
            mInputMsgView = mInputPrivateMessageView;
        }
        i1 = mInputMsgView.getHeight() - (int)Helper.convertDpToPixel(30, this);
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                GifDrawable d = (GifDrawable) emoticon.getDrawable();
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        Spanned cs = Html.fromHtml("<img src ='" + imageSrc + "'/>", imageGetter, null);
        int cursorPosition = mInputMsgView.getSelectionStart();
        mInputMsgView.getText().insert(cursorPosition, cs);
    }

    /**
     * Sends a friend request to visitor and toasts the outcome; a null visitor only toasts.
     */
    private void addFriendWithVisitorData(VisitorUserModel visitor) {
        try {
            if (visitor != null) {
                addFriendConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
                    public void callBackBegin(Object value, int id) {
                    }

                    public void callBackOnConnect(Object value, int id) {
                    }

                    public void callBackOnSuccess(Object value, int id) {
                        try {
                            String jsonString = (String) value;
                            JSONObject data = new JSONObject(jsonString);

                            String message = data.getString("message");

                            boolean status = data.getBoolean("status");
                            if (status) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(RoomActivityPotrait.this, "Friend request sent", Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                final String errorMessage = message;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(RoomActivityPotrait.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(RoomActivityPotrait.this, "Failed to sent friend request.\nError occurred.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    public void callBackOnFinish(Object value, int id) {
                    }

                    public void callBackOnFailed(Object value, int id) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(RoomActivityPotrait.this, "Failed to sent friend request.\nConnection error.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
                    }
                }, "https://api.server.example/index.php?r=api/friendAdd", Boolean.valueOf(true), 0, "Sending friend request...");

                HashMap<String, String> requestData = new HashMap();
                requestData.put("user_id", session.getUserAsModel().getId());
                requestData.put("token", session.getUserAsModel().getToken());
                requestData.put("target_id", visitor.getId());
                addFriendConnection.asyncConnectRequest(requestData, RestClient.RequestMethod.POST);
                return;
            }
            Toast.makeText(this, "Can not add friend.\ndataOpenIdolChatRoom not available.", Toast.LENGTH_SHORT).show();
        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(this, "Can not add friend.\nError occurred.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the idol id and the user's id to the visitor endpoint; the reply is parsed and
     * otherwise ignored.
     */
    private void notifyVisitor(String idolId, String userId) {
        try {
            notifyVisitorConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
                public void callBackBegin(Object value, int id) {
                }

                public void callBackOnConnect(Object value, int id) {
                }

                public void callBackOnSuccess(Object value, int id) {
                    try {
                        JSONObject jsonObj = new JSONObject((String) value);
                        String message = jsonObj.getString("message");
                        boolean isSuccess = jsonObj.getBoolean("status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void callBackOnFinish(Object value, int id) {
                }

                public void callBackOnFailed(Object value, int id) {
                }

                public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
                }
            }, "http://api.server.example/index.php?r=api/visitor", Boolean.valueOf(false), 0, "");
            HashMap<String, String> requestData = new HashMap();
            requestData.put("idol_id", idolId);
            requestData.put("user", userId);
            notifyVisitorConnection.asyncConnectRequest(requestData, RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the room only when the event is for this room and names the logged-in user; a missing
     * message falls back to the default string resource.
     */
    private void kickUserFromRoom(String roomID, String kickedUserId, String kickedUserGuid, String message) {
        try {
            if (roomID.equalsIgnoreCase(mRoomID) && session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                if (message == null) {
                    message = getString(R.string.default_kicked_from_room_message);
                }
                exitThisRoomWithMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the launching intent carrying the reason, with result code 25, then finishes.
     */
    private void exitThisRoomWithMessage(String message) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("room_kicked_reason", message);
        setResult(25, returnIntent);
        finish();
    }

    /**
     * The visitor list's menu shows the kick item only to a bodyguard of this idol.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.visitorListView) {
            getMenuInflater().inflate(R.menu.menu_visitor_list, menu);
            menu.findItem(R.id.kick).setVisible(isBodyguard());
        }
    }

    /**
     * The menu position indexes visitorUserList directly, so it assumes the list order matches the
     * rows shown.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemReturn;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.view_profile:
                viewVisitorProfile(visitorUserList.get(info.position));
                itemReturn = true;
                break;
            case R.id.private_chat:
                checkPrivateChatWithVisitor(visitorUserList.get(info.position));
                itemReturn = true;
                break;
            case R.id.kick:
                kickVisitor(visitorUserList.get(info.position));
                itemReturn = true;
                break;
            default:
                itemReturn = super.onContextItemSelected(item);
                break;
        }
        return itemReturn;
    }

    /**
     * True only when the user's group id is "3" and the visited idol's id is in the user's idol
     * list; any exception counts as false.
     */
    private boolean isBodyguard() {
        boolean isBodyguard = false;
        try {
            if (session.getUserAsModel().getGroupId().equalsIgnoreCase("3")) {
                String[] idolArray = session.getUserAsModel().getIdolListArray();
                if (idolArray != null) {
                    for (String idolId : idolArray) {
                        try {
                            if (idolId.equalsIgnoreCase(visitedUserId)) {
                                isBodyguard = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isBodyguard;
    }

    public void viewVisitorProfile(VisitorUserModel visitor) {
        try {
            Intent profileActivity = new Intent(RoomActivityPotrait.this, OtherUserprofileActivity.class);
            profileActivity.putExtra("id", visitor.getId());
            startActivity(profileActivity);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Can not view profile.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * VIP users open the chat directly. Others first fetch the visitor's profile, and only a
     * FRIEND status opens the chat; anything else shows the friend-or-VIP dialog.
     */
    public void checkPrivateChatWithVisitor(VisitorUserModel visitor) {
        try {
            if (session.getUserAsModel().getRank() == null || !session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
                session.fetchData(visitor.getId(), RoomActivityPotrait.this, new UserSessionManager.FetchDataCallback() {
                    public void onSuccess(UserModel userModel) {
                        int visitedUserFriendStatus = 0;
                        boolean canSendChat = false;
                        if (userModel != null) {
                            switch (userModel.getFriendStatus()) {
                                case "NOT_YET":
                                    visitedUserFriendStatus = 2;
                                    break;
                                case "WAITING":
                                    visitedUserFriendStatus = 4;
                                    break;
                                case "REQUESTED":
                                    visitedUserFriendStatus = 3;
                                    break;
                                case "FRIEND":
                                    visitedUserFriendStatus = 1;
                                    break;
                                case "BLOCK":
                                    visitedUserFriendStatus = 5;
                                    break;
                            }
                            if (visitedUserFriendStatus == 1) {
                                canSendChat = true;
                            }
                        }
                        if (canSendChat) {
                            privateChatWithVisitor(visitor);
                            return;
                        }
                        new AlertDialog.Builder(RoomActivityPotrait.this).setTitle(null).setMessage("You have to be friend first or become vip.").setPositiveButton("OK", null).show();
                    }

                    public void onFailed(String message) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(RoomActivityPotrait.this, "Can not open private chat.\nError while getting visitor data.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                return;
            }
            privateChatWithVisitor(visitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the first stored message thread whose user id matches the visitor; with none, an
     * empty message id is passed and the chat starts fresh.
     */
    private void privateChatWithVisitor(VisitorUserModel visitor) {
        try {
            ArrayList<PrivateMessageModel> privateMessageList = PrivateMessageModel.loadAllPrivateMessage(RoomActivityPotrait.this);
            String previousMessageId = "";
            if (privateMessageList != null) {
                for (int i = 0; i < privateMessageList.size(); i++) {
                    try {
                        if (privateMessageList.get(i).getUserId().equalsIgnoreCase(visitor.getId())) {
                            previousMessageId = privateMessageList.get(i).getId();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Intent privateChatActivity = new Intent(RoomActivityPotrait.this, PrivateChatActivity.class);
            privateChatActivity.putExtra("message_id", previousMessageId);
            privateChatActivity.putExtra("chatmate_id", visitor.getId());
            privateChatActivity.putExtra("chatmate_guid", visitor.getGuid());
            privateChatActivity.putExtra("chatmate_nickname", visitor.getDisplayname());
            privateChatActivity.putExtra("chatmate_avatar", visitor.getProfile_picture());
            startActivity(privateChatActivity);
        } catch (Exception e2) {
            e2.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Can not open private chat.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Only bodyguards may kick, and VIP visitors are refused. Otherwise a confirmation popup
     * collects the reason and duration before the API is called.
     */
    public void kickVisitor(VisitorUserModel visitor) {
        if (isBodyguard()) {
            try {
                if (visitor.getRank().equalsIgnoreCase("vip")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RoomActivityPotrait.this, "VIP can't be kicked", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                kickUserPopup = new KickUserPopup(RoomActivityPotrait.this, visitor);
                kickUserPopup.setCallback(new KickUserPopup.KickUserCallback() {
                    public void onKickedConfirmed(VisitorUserModel kickedUser, String reason, String duration) {
                        callKickUserAPIWithVisitorData(kickedUser, reason, duration);
                    }
                });
                kickUserPopup.show();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RoomActivityPotrait.this, "Can not kick visitor.\nError occurred.", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
        }
        Toast.makeText(this, "Sorry you don't have permission to kick visitor!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls the kick endpoint and, on success, emits cm_kick_user through notifyKickedUser;
     * onUserKicked reads the same roomId and kickedUserId keys.
     */
    private void callKickUserAPIWithVisitorData(VisitorUserModel kickedUser, String reason, String duration) {
        try {
            kickUserConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
                public void callBackBegin(Object value, int id) {
                }

                public void callBackOnConnect(Object value, int id) {
                }

                public void callBackOnSuccess(Object value, final int id) {
                    final String jsonString = (String) value;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean isSuccess = jsonObj.getBoolean("status");
                                final String message = jsonObj.getString("message");
                                if (isSuccess) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(RoomActivityPotrait.this, "User successfully kicked from room", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    notifyKickedUser(kickedUser);
                                    return;
                                }
                                Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(self, "Failed to kick user.\nError while parsing data.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                public void callBackOnFinish(Object value, int id) {
                }

                public void callBackOnFailed(Object value, int id) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(self, "Failed to kick user.\nConnection error.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                public void showPopUpMessage(String title, String message, View.OnClickListener listener) {
                }
            }, "https://api.server.example/index.php?r=api/kickUser", 0, "Kicking user...", false);
            HashMap<String, String> requestData = new HashMap();
            requestData.put("user_id", session.getUserAsModel().getId());
            requestData.put("idol_id", visitedUserId);
            requestData.put("subject_id", kickedUser.getId());
            requestData.put("reason", reason);
            // ":00" is appended to the chosen duration, so "30" is sent as "30:00".
            requestData.put("duration", duration + ":00");
            requestData.put("token", session.getUserAsModel().getToken());
            kickUserConnection.asyncConnectRequest(requestData, RestClient.RequestMethod.POST);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Failed to kick user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Emits the kick so the kicked client can leave; while disconnected it only toasts.
     */
    private void notifyKickedUser(VisitorUserModel kickedUser) {
        try {
            if (SocketSingleton.instance().isSocketConnected()) {
                JSONObject kickUserParam = new JSONObject();
                kickUserParam.put("roomId", mRoomID);
                kickUserParam.put("kickedUserId", kickedUser.getId());
                kickUserParam.put("kickedUserGuid", kickedUser.getGuid());
                SocketSingleton.instance().emit("cm_kick_user", kickUserParam);
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Failed to notify kicked user.\nSocket not connected.", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(6, "MyApp", e.getMessage());
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Failed to notify kicked user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Loads the idol's missions into the mission_* fields and shows the mission panel on success.
     * Either way it hides the main loader.
     */
    private void postIdolMissionNew() {
        APIService service = retrofit.create(APIService.class);
        Call<ResponseBody> uploadTopicImage = service.getIdolMission(visitedUserId);
        uploadTopicImage.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            public void success(Result<ResponseBody> result) {
                try {
                    final String jsonString = result.data.string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                loadingView.setVisibility(View.GONE);
                                JSONObject data = new JSONObject(jsonString);
                                if (data.getBoolean("status")) {
                                    JSONArray dataJSONArr = data.getJSONArray("data");
                                    for (int i = 0; i < dataJSONArr.length(); i++) {
                                        JSONObject jsonicMission = (JSONObject) dataJSONArr.get(i);
                                        jsonicMission.getString("MissionSummaryID");
                                        mission_name = jsonicMission.getString("MissionName");
                                        jsonicMission.getString("MissionGiftID");
                                        mission_gift_url = jsonicMission.getString("MissionGiftUrl");
                                        mission_target = jsonicMission.getString("MissionTarget");
                                        mission_achievement = jsonicMission.getString("MissionAchievement");
                                    }
                                    llMission.setVisibility(View.VISIBLE);
                                    return;
                                }
                                llMission.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void failure(TwitterException e) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets friendStatus from the idol's profile; sendPrivateMsgThroughAPI and friendAction depend
     * on it. An unknown status or a failure leaves it unchanged.
     */
    private void getIdolData() {
        try {
            session.fetchData(visitedUserId, RoomActivityPotrait.this, new UserSessionManager.FetchDataCallback() {
                public void onSuccess(UserModel userModel) {
                    if (userModel != null) {
                        switch (userModel.getFriendStatus()) {
                            case "NOT_YET":
                                friendStatus = 2;
                                return;
                            case "WAITING":
                                friendStatus = 4;
                                return;
                            case "REQUESTED":
                                friendStatus = 3;
                                return;
                            case "FRIEND":
                                friendStatus = 1;
                                return;
                            case "BLOCK":
                                friendStatus = 5;
                                return;
                            default:
                                return;
                        }
                    }
                }

                public void onFailed(String message) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(6, "MyApp", e.getMessage());
        }
    }

    /**
     * Posts the room guid so bus subscribers can treat this chat mate as active; deactiveChatMate
     * posts null in onPause.
     */
    private void setActiveChatMate() {
        try {
            mBus.post(new EventSetActiveChatMate(selectedGuid));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(6, "MyApp", e.getMessage());
        }
    }

    private void deactiveChatMate() {
        try {
            mBus.post(new EventSetActiveChatMate(null));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(6, "MyApp", e.getMessage());
        }
    }

    /**
     * Shows a private message from the idol or from the current user in the private list; messages
     * from anyone else are ignored.
     */
    @Subscribe
    public void onPrivateChatReceived(EventPrivateChatReceived action) {
        try {
            if (action.getUsername().equalsIgnoreCase(visitedUserName) || action.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                addMessagePrivate(action.getNickname(), action.getMessage(), action.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(6, "MyApp", e.getMessage());
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RoomActivityPotrait.this, "Error while processing received chat", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
