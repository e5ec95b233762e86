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
import com.roger.gifloadinglibrary.GifLoadingView;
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

/**
 * Room screen in portrait mode. The Socket.IO listeners push chat, join,
 * leave and room events onto the UI thread.
 */
public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

	private static final int TYPING_TIMER_LENGTH = 600;
	/**
	 * Love card polling period in milliseconds: 3 * 60 * 1000 = 180000, which is every three
	 * minutes.
	 */
	private static final int LOVECARD_POLLING_INTERVAL = 3 * 60 * 1000;
	private static final int AVATAR_SHOWN_TIME_IN_SECOND = 9;

	private RecyclerView mMessagesView, mGiftMessagesView, mPrivateMessagesView;
	private EditText mInputMessageView, mInputPrivateMessageView;
	private List<Message> mMessages = new ArrayList<>();
	private List<Message> mGiftMessages = new ArrayList<>();
	private List<Message> mPrivateMessages = new ArrayList<>();
	private RecyclerView.Adapter mAdapter, mGiftAdapter, mAdapterPrivate;
	private boolean mTyping = false;
	private Handler mTypingHandler = new Handler();
	private FrameLayout framePublic, framePrivate, frameTimeline, frameAvatar, frameVisitor;
	private boolean isFramePublic = true;
	private boolean isFramePrivate = false;
	private boolean isFrameRequestSong = false;
	private boolean isFrameTimeline = false;
	private boolean isFrameAvatar = false;
	private boolean isFrameVisitor = false;
	private boolean isInitialize;
	private ImageView iconPublicChat, iconPrivateChat, iconRequestSong, currentSelectedIcon, iconTimeline, iconAvatar, iconVisitor;
	public Dialog ImageDialog;
	public Dialog RoomDialog;
	private Toolbar toolbar;
	private String mRoomID, mUsername, mDisplayName;
	private LinearLayout emoticonsCover, container, pnInfo1, pnInfo2, pnInfo3;
	private RelativeLayout chatRootLayout, pnEndLive, parentLayout;
	private boolean isKeyBoardVisible;
	private int keyboardHeight;
	private UserSessionManager session;
	private static final String CLASS_LABEL = "RoomActivity";
	private static final String LOG_TAG = CLASS_LABEL;
	private int countHeaderList;
	private ListView requestSongListView;
	private List<RequestSong> requestSongList = new ArrayList<>();
	private View frameRequestSong, songRequestInput;
	private TextView songNameTextView, singerNameTextView, viewer, avatarDisplayName;
	TextView tvVisitor;
	private PopupWindow popupWindow;
	private View popUpView;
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
	private boolean onAttemptSendLoveCard;
	private static LinearLayout giftRootLayout;
	private static boolean isGiftActive;
	private ImageView giftDisplay;

	public static final int KICKED_FROM_ROOM = 25;
	private static final int REQUEST_COMMENT = 4;

	private static Activity self;

	public static final int STATUS_FRIEND = 1;
	public static final int STATUS_STRANGER = 2;
	public static final int STATUS_REQ_FRIEND = 3;
	public static final int STATUS_FRIEND_REQUESTED = 4;
	public static final int STATUS_DISABLE = 5;

	private Set<String> avatarUserSet;
	private Set<String> visitorUserSet;
	private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
	private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();

	private Handler avatarQueueHandler;
	private Handler giftQueueHandler;

	private KickUserPopup kickUserPopup;
	private int friendStatus = 0;


	@Inject
	private Bus mBus;
	private GiftPopup giftPopup;

	public static final String ROOM_GUID_KEY = "room_guid";
	public static final String ROOM_USER_ID_KEY = "room_user_id";
	public static final String ROOM_USER_NAME_KEY = "room_user_name";
	public static final String ROOM_DISPLAY_NAME_KEY = "room_display_name";
	public static final String ROOM_AVATAR_KEY = "room_avatar";
	public static final String ROOM_IDOL_LEVEL_KEY = "idol_level";
	public static final String ROOM_IS_LIVE_KEY = "room_is_live";
	public static final String KICKED_REASON_KEY = "room_kicked_reason";
	private Timer loveCardPollingTimer;
	private Connection getLoveCardConn;
	private Runnable hideAvatarViewRunnable;
	private Runnable hideDisplayImageRunnable;
	View loveCardButton;
	TextView tvLoveCardCounter;
	private int loveCardCounter = 0;
	private String mission_name;
	private String mission_target;
	private String mission_achievement;
	private String mission_gift_url;
	private LinearLayout llMission;
	private Connection sendLikeConnection;
	private Connection sendUnlikeConnection;
	private List<VisitorUserModel> visitorUserList;
	private List<VisitorUserModel> billionaireUserList;
	private VisitorAdapter billionaireAdapter;
	private String visitedUserName = "";
	public String selectedGuid;
	private String idolLevel = "";
	Handler h;
	public ArrayList<String> reasonList;
	private Connection timeLineConnection;
	Retrofit retrofit;
	private Connection notifyVisitorConnection;
	boolean doubleBackToExitPressedOnce = false;
	private ImageView videoPlaceHolder;
	GiraffePlayer player;
	ImageView screenOverlay;
	private Runnable timeToHideGiftRunnable;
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
	private UserModel loggedInUser;
	UserModel mUserData;

	/* LISTEN Socket.IO Event on new login */
	private Emitter.Listener onLogin = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			// The Socket.IO payload is expected as a JSONObject in the first argument; any other
			// type throws a ClassCastException here, which the JSONException handler below does
			// not catch.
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

				// Stored session values are read first so they act as defaults. Any field the
				// server sends in "user" then overrides them, and fields it leaves out keep the
				// stored value.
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

				// Unlike the optional fields above, "displayname", "username" and "roomId" are
				// read without a has() check. If one is missing, the JSONException skips the
				// visitor fetch, the enter log and the avatar queue for this login.
				mDisplayName = user.getString("displayname");
				mUsername = data.getString("username");
				mRoomID = data.getString("roomId");
				// mRoomID must be set before this point. The other listeners compare incoming
				// roomIds against it and drop events until it is assigned.
				fetchVisitor(0,5);

				runOnUiThread(new Runnable(){

					@Override
					public void run(){

						addLog(mDisplayName, "Enter Room",session.getUserAsModel().getGender(), session.getUserAsModel().getRank());

					}
				});
				// The entry avatar uses the nickname and avatar fields, not the display name or
				// profile picture. Copies go into local variables so the Runnable can capture
				// them.
				String finalDisplayName = _nickName;
				String finalImageUrl = _avatar;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AvatarModel almodel = new AvatarModel();
						almodel.setDisplayName(finalDisplayName);
						almodel.setDisplayImage(finalImageUrl);
						showAvatarOnQueue(almodel,  mRoomID);
						notifyVisitor(visitedUserId, session.getUserAsModel().getId());
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This block sits outside the try, so Retrofit setup, love card polling and the user
			// properties request still run when parsing the login payload fails.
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
		@Override
		public void call(final Object... args) {
			Log.d("onNewMessage", "message coming in...");
			// Socket.IO calls listeners off the main thread, so all parsing and view updates are
			// posted to the UI thread.
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					JSONObject data;
					try {
						data = (JSONObject) args[0];
						String username = data.getString("username");
						final String message = data.getString("chat");
						final String time = data.getString("time");
						String nickName = "";
						String gender = "";
						String rank = "";
						// "0" is the default for a message with no target, which makes it a public
						// message.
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
						// Events for other rooms share the socket. A message with no roomId keeps
						// the empty default, fails this comparison and is dropped.
						if (roomId == null || !roomId.equalsIgnoreCase(mRoomID)) {
							return;
						}

						if (target != null) {
							if (target.equalsIgnoreCase("0")) {
								addMessage(nickName, message, time, gender, rank);
							} else {
								final String finalNickName = nickName;
								final String finalGender = gender;
								final String finalRank = rank;
								// A targeted message is shown only after the target user's profile
								// loads. If the fetch fails or returns null, the message is never
								// shown.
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
						// The message is dropped until mRoomID is known, which only happens after
						// login.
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
						if (user.has("avatar")) {
							String avatar = user.getString("avatar");
							// An empty avatar string means the joining user has no avatar, so no
							// entry animation is queued; only the log line is added.
							if (avatar.length() > 0) {
								// Relative avatar paths from the server are made absolute. Values
								// already carrying the media host prefix are left as they are.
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
		@Override
		public void call(final Object... args) {
			RoomActivityPotrait.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONObject data = (JSONObject) args[0];

					try {
						String username = data.getString("username");
						JSONObject room = data.getJSONObject("room");
						// The room snapshot lists every user. Each entry must carry id, gender,
						// avatar, group, displayname and reason, or the first missing key aborts
						// the whole loop.
						JSONArray allUserJoin =  (JSONArray) room.get("users");
						for( int i=0; i< allUserJoin.length(); i++){

							JSONObject eachUser = (JSONObject) allUserJoin.get(i);
							String userId = eachUser.getString("id");
							String userGender = eachUser.getString("gender");
							String userAvatar = eachUser.getString("avatar");
							String userGroup = eachUser.getString("group");
							String userDisplayName = eachUser.getString("displayname");
							String userReason = eachUser.getString("reason");

							// Unregistered users, users without an avatar and users whose last
							// reason was leaving are left out of the avatar grid.
							if (!userGroup.equalsIgnoreCase("UNREGISTERED_USER") && !userAvatar.equalsIgnoreCase("") && !userReason.equalsIgnoreCase("LEAVE_ROOM")) {

								// Set.add returns true only for an id not seen before, so repeated
								// snapshots or join events never add the same user to the grid
								// twice.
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

						// The adapter is created lazily because this event can arrive before the
						// grid view is set up. Either way it shares avatarGridList, so adding to
						// the list and notifying is enough.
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
						// Only JOIN_ROOM and LEAVE_ROOM change state. Any other reason just
						// refreshes the grid.
						if (usetReason.equalsIgnoreCase("JOIN_ROOM")) {

							if (userAvatar != null && userAvatar.length() > 0) {

								// This is the same duplicate guard as in the room snapshot
								// handler, so a join already seen in the snapshot is ignored.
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
							int removeIndex = 0;
							// The id lookup is case-insensitive, matching the equalsIgnoreCase
							// comparisons used for room ids.
							for(int i = 0; i<avatarGridList.size(); i ++){
								if (avatarGridList.get(i).getDisplayId().equalsIgnoreCase(userId)){
									removeIndex = i;
									break;
								}
							}
							// The grid row is removed only if the id was actually tracked in
							// avatarUserSet, which keeps the set and the list the same size.
							boolean userExist = avatarUserSet.remove(userId);
							if (userExist){
								avatarGridList.remove(removeIndex);
							}
							visitorUserSet.remove(userId);
							// Removing from the list inside a for-each is only valid because the
							// loop breaks right after. Continuing to iterate would throw
							// ConcurrentModificationException.
							for(VisitorUserModel visitorModel: visitorUserList){
								try {
									if (visitorModel.getId().equalsIgnoreCase(userId)) {
										visitorUserList.remove(visitorModel);
										visitorAdapter.notifyDataSetChanged();
										visitorRv.setAdapter(visitorAdapter);
										// Both viewer counters are derived from
										// visitorUserList.size(). For example, 12 visitors left
										// after a removal show as "12" and "12 Viewers".
										viewer.setText(visitorUserList.size() + "");
										tvVisitor.setText(visitorUserList.size() + " Viewers");
										break;
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}

						}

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

	@TargetApi(11)
	private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {

		@Override
		public void onSystemUiVisibilityChange(int visibility){
		}
	}
}
