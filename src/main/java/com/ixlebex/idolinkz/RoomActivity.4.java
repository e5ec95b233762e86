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

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

	/*Live Streamming*/
	GiraffePlayer player;
	UserModel mUserData;
	private RelativeLayout parentLayout;
	private static LinearLayout giftRootLayout;
	public String selectedGuid;
	public String  visitedUserId;
	private String visitedUserName = "";
	private String idolNickname;
	private String roomAvatar;
	private boolean isLive;
	Handler h;

	@Inject
	private Bus mBus;
	private UserModel loggedInUser;


	private boolean isInitialize;
	private static boolean isGiftActive;
	private static Activity self;

	private EditText mInputMessageView;
	private EditText mInputPrivateMessageView;
	private RecyclerView.Adapter mAdapter;
	private List<Message> mMessages = new ArrayList<Message>();
	private RecyclerView.Adapter mGiftAdapter;
	private List<Message> mGiftMessages = new ArrayList<Message>();
	private RecyclerView.Adapter mAdapterPrivate;
	private List<Message> mPrivateMessages = new ArrayList<Message>();
	private boolean isFramePublic = true;
	private boolean isFramePrivate = false;

	private List<RequestSong> requestSongList = new ArrayList<RequestSong>();
	private List<AvatarModel> avatarGridList = new ArrayList<AvatarModel>();
	private RequestSongAdapter requestSongAdapter;
	private View frameRequestSong;

	/*Webservice*/
	private Connection requestSongConnection;
	private Connection getAllSongConnection;
	private Connection sendGiftConnection;
	private Connection getLoveCardConn;
	private Connection timeLineConnection;
	private Connection postConnection;

	private Connection sendLikeConnection;
	private Connection sendUnlikeConnection;

	private Connection addFriendConnection;
	private Connection notifyVisitorConnection;

	private Connection getUserPropertiesConnection;
	private Connection sendLoveCardConnection;
	private PopupWindow popupWindow;
	private Set<String> avatarUserSet;
	private AvatarGridAdapter avatarGridAdapter; // avatar grid view

	private Timer loveCardPollingTimer;
	private Connection friendActionConnection;
	private Connection checkSubscriptionConnection;
	private Handler giftQueueHandler;


	private boolean followed;
	private Connection followActionConnection;
	private Connection sendPrivateMessageConnection;

	private TimelineAdapter timelineAdapter;
	private ArrayList<TimelineModel> timelines = new ArrayList<>();

	private UserSessionManager session;
	private HashMap<String, String> userPrefData;

	/**
	 * Follow or unfollow friend
	 */
	private void followAction(final boolean follow, final LinearLayout followButton, final FontTextView tvfollow){
		// Each call replaces followActionConnection, so onDestroy can cancel only the most recent
		// follow request.
		followActionConnection = new Connection(this, new ConnectionInterface() {

			@Override
			public void callBackOnConnect(Object value, int type) {

			}

			@Override
			public void callBackOnSuccess(Object value, int type) {
				final String jsonString = (String) value;
				// The connection callback may arrive off the main thread, so JSON parsing and all
				// view updates are moved onto the UI thread.
				RoomActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jsonObj = new JSONObject(jsonString);
							boolean success = jsonObj.getBoolean("status");
							if (success){
								// The local follow state changes only when the server reports
								// status true; on a false status the button keeps its old state
								// and the server message is shown instead.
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
						// Shown for any transport failure; a response with status false is handled
						// in callBackOnSuccess instead.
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
		// Reads the session on every call, so the session must already hold a logged-in user with
		// an id and token when a follow action is triggered.
		params.put("user_id", session.getUserAsModel().getId());
		params.put("target_id", visitedUserId);
		params.put("token", session.getUserAsModel().getToken());
		followActionConnection.asyncConnectRequest(params, RestClient.RequestMethod.POST);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys hold the room identity and live flag so the room can be restored after the
		// activity is recreated; the same key names must be used when reading them back.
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
		// initialize() runs only on the first resume, after mBus.register and setActiveChatMate,
		// so the focus request below relies on mInputMessageView having been set up by
		// initialize() before it is reached.
		if (!isInitialize){
			initialize();
		}
		if (isFramePublic){
			mInputMessageView.requestFocus();
		}else if (isFramePrivate){
			mInputPrivateMessageView.requestFocus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		deactiveChatMate();
		if (player != null) player.onPause();
		mBus.unregister(this);
		// Removes only callbacks and messages posted with this activity as the token; runnables
		// posted to h without a token stay queued.
		h.removeCallbacksAndMessages(this);
	}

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
		// sm_room_auth has two listeners, onLogin and onRoomAuthSent, so each is removed
		// separately.
		SocketSingleton.instance().removeListener("sm_room_auth", onRoomAuthSent);
		SocketSingleton.instance().removeListener("sm_update_room_user", onUpdateRoomSent);
		SocketSingleton.instance().removeListener("sm_update_request_song", onUpdateRequestSongSent);
		SocketSingleton.instance().removeListener("sm_kick_user", onUserKicked);

		h.removeCallbacksAndMessages(this);
		if (player != null) player.onDestroy();

		// cancel() stops later love card polling runs; the field is cleared so the timer is not
		// cancelled twice.
		if (loveCardPollingTimer != null){
			loveCardPollingTimer.cancel();
			loveCardPollingTimer = null;
		}

		if (followActionConnection != null) {
			try {
				// Detaching the target before cancelling keeps a late callback from reaching this
				// destroyed activity; the catch keeps one failing cancel from skipping the rest of
				// the cleanup.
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

		// A null token clears every pending gift queue runnable, whoever posted it.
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

	boolean doubleBackToExitPressedOnce = false;
	@Override
	public void onBackPressed() {
		// A second BACK within 2000 ms of the first closes the gift panel when it is open;
		// otherwise it disconnects the shared socket and finishes the room.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			if (isGiftActive){
				// The slide-out animation is started but the view is hidden at once; isGiftActive
				// is static, so this state is shared by all RoomActivity instances.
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

		// Resets the double-press flag after 2000 ms, so two presses must fall inside that window.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 returns an edited timeline item; position_ref -1 means no position was
		// sent back and the list is left as it is.
		if (requestCode == 4){
			int positionRef = data.getIntExtra("position_ref", -1);
			if (positionRef != -1){
				TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");
				// positionRef must still be a valid index in timelines, or set() throws.
				timelines.set(positionRef, timelineUpdated);
				timelineAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		try{
			// While the popup is showing, any key only dismisses it and resets the send button.
			// popupWindow may still be null before it is created, and the catch then falls back to
			// normal key handling.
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

	private void initialize(){
		// Set first so that later onResume calls skip initialization and do not add the socket
		// listeners a second time.
		isInitialize = true;
		// self is static and keeps the latest RoomActivity; the adapters below receive it as their
		// context.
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
		// Listeners are added before startSignIn() so that the sm_room_auth reply is not missed.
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

		// The views must exist before checkKeyboardHeight uses parentLayout and before the video
		// or placeholder is set up; isLive comes from the room state.
		initializeView();
		intializePublicChatView();
		checkKeyboardHeight(parentLayout);
		if (isLive){
			initializeVideoStream();
		}else{
			showVideoPlaceHolder();
		}
		LinearLayout btnExit = (LinearLayout)findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				frameRequestSong.setVisibility(View.GONE);
			}
		});

		// The retrofit setup runs before the data loads and sign-in that follow it.
		initializeRetrofit();
		getIdolData();
		initializeData();
		startSignIn();
		postIdolMissionNew();
	}

}
