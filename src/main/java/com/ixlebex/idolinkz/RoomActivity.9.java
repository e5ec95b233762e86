package com.ixlebex.idolinkz;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Path;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.crashlytics.android.Crashlytics;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.eventbus.EventSetActiveChatMate;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.google.inject.Inject;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

import roboguice.activity.RoboActionBarActivity;

/**
 * Room screen for a visited user: visitor context menu (profile, private chat, kick), mission
 * loading, private chat events from the bus, and floating animations. Kicking is only offered when
 * the current user is a bodyguard of the visited user.
 */
public class RoomActivity extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {

    // Activity Self
    private static Activity self;

    // User Session
    private UserSessionManager session;

    // Event Handler
    @Inject
    private Bus mBus;

    // Information & Configuration
    private int friendStatus = 0;
    private String visitedUserName = "";
    public String visitedUserId;

    // Mission
    private String mission_target, mission_achievement, mission_name, mission_gift_url;
    private LinearLayout llMission;
    private ProgressBar loadingView;

    // Social Timeline
    private String mRoomID;

    // Visitor and Online user UI
    private List<VisitorUserModel> visitorUserList;
    private KickUserPopup kickUserPopup;

    // Connections
    private Connection kickUserConnection;

    public String selectedGuid;

    Retrofit retrofit;

    private void kickUserFromRoom(String roomId, String kickedUserId, String kickedUserGuid, String message) {
        try {
            // Both checks are case-insensitive, so ids that differ only in case match. A null
            // roomId or session user throws and is only logged, so the room is not left.
            if (roomId.equalsIgnoreCase(mRoomID)) {
                if (session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                    // The kicked user sees the server's message when one is given, otherwise the
                    // default string resource.
                    exitThisRoomWithMessage(message == null ? getString(R.string.default_kicked_from_room_message) : message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void exitThisRoomWithMessage(String message) {
        final Intent intent = getIntent();
        intent.putExtra("room_kicked_reason", message);

        // Result code 25 plus the "room_kicked_reason" extra tell the calling activity that this
        // room was left because of a kick. The extra is added to the intent this activity was
        // started with.
        setResult(25, intent);
        finish();
    }

    // MARK: Visitor context menu and Events

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v.getId() == R.id.visitorListView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_visitor_list, menu);
            // The kick item is inflated for everyone but shown only to bodyguards. kickVisitor
            // checks isBodyguard again, so the rule still holds if the menu is opened some other
            // way.
            menu.findItem(R.id.kick).setVisible(isBodyguard() == true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is used as an index into visitorUserList. That list must stay in the same
        // order as the adapter behind visitorListView, or the action hits the wrong visitor.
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
                // Unknown items go to the superclass; the three visitor actions always report the
                // item as handled.
                bResult = super.onContextItemSelected(item);
                break;
        }

        return bResult;
    }

    /**
     * Check if current user is visited person's bodyguard
     */
    private boolean isBodyguard() {
        boolean bResult = false;

        try {
            // Only users whose group id is "3" can be bodyguards. The visited user must also
            // appear in their idol list. A null idol list, or any exception, yields false.
            if (session.getUserAsModel().getGroupId().equalsIgnoreCase("3")) {
                String[] arrIdolList = session.getUserAsModel().getIdolListArray();

                if (arrIdolList != null) {
                    for (String idol : arrIdolList) {
                        try {
                            // A bad entry is logged and skipped, so one null idol does not stop
                            // the scan of the rest.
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
        try {
            // VIP users skip the friendship check and open the chat at once. Everyone else needs a
            // fresh fetch of the visitor's data first.
            if (session.getUserAsModel().getRank() != null && session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
                //If user is vip.
                privateChatWithVisitor(visitor);
            } else {
                session.fetchData(visitor.getId(), RoomActivity.this, new UserSessionManager.FetchDataCallback() {
                    @Override
                    public void onSuccess(UserModel userData) {
                        boolean isFriend = false;

                        // A null userData counts as not a friend, so the user gets the "friend or
                        // vip" dialog rather than an error.
                        if (userData != null) {
                            int visitorFriendStatus = 0;
                            // Same status mapping as in getIdolData: FRIEND=1, NOT_YET=2,
                            // REQUESTED=3, WAITING=4, BLOCK=5. An unknown string leaves 0. Only 1
                            // allows chat, so here the mapping matters only for the FRIEND case.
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
        try {
            // An empty messageId is passed when no earlier conversation with this visitor is
            // stored. The chat screen then starts from that empty id.
            String messageId = "";
            ArrayList<PrivateMessageModel> list = PrivateMessageModel.loadAllPrivateMessage(this);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // Takes the first stored conversation whose user id matches, ignoring
                        // case. A broken entry is skipped and the scan goes on.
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
        if (isBodyguard()) {
            // Current user is visited person's bodyguard
            try {
                // VIP visitors can't be kicked. A null rank throws here, and the catch shows the
                // generic error toast.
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
                                // "status" and "message" are both required. If either is missing,
                                // a JSONException goes to the parse-error toast and no socket
                                // notice is sent.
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
                                    // Failure toasts use the static self reference, not
                                    // RoomActivity.this, so they depend on self having been set.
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
            // user_id and token come from the session user, and idol_id is the visited user's id.
            // The server decides if the kick is allowed; this screen only hides the option.
            parameter.put("user_id", session.getUserAsModel().getId());
            parameter.put("idol_id", visitedUserId);
            parameter.put("subject_id", kickedUser.getId());
            parameter.put("reason", reason);
            // The popup's duration gets ":00" appended before sending. For example, a popup value
            // of "01:30" is sent as "01:30:00".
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
        try {
            // If the socket is down, the kick stays recorded by the API but the kicked user is not
            // told live. Nothing retries it.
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

    private void postIdolMissionNew() {
        final APIService idolService = retrofit.create(APIService.class);
        final Call<ResponseBody> missionResults = idolService.getIdolMission(visitedUserId);

        missionResults.enqueue(new Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // The body is read as a string on the callback thread. Parsing and view
                    // changes are then done on the UI thread.
                    final String jsonString = result.data.string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The loading view is hidden before parsing, so it also goes away
                                // when the JSON is bad.
                                loadingView.setVisibility(View.GONE);

                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");

                                if (success) {
                                    // Read mission data
                                    JSONArray data = jsonObj.getJSONArray("data");
                                    // Every entry overwrites the mission fields, so only the last
                                    // mission in "data" is kept. An empty array keeps earlier
                                    // values but still shows llMission.
                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject idolData = (JSONObject) data.get(i);

                                        // These reads are discarded. They still throw if the key
                                        // is missing, which aborts the loop before llMission
                                        // becomes visible.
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
                            // On failure only the loading view is hidden; llMission keeps its
                            // current visibility.
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void getIdolData() {
        try {
            session.fetchData(visitedUserId, RoomActivity.this, new UserSessionManager.FetchDataCallback() {
                @Override
                public void onSuccess(UserModel visitedUser) {
                    if (visitedUser != null) {
                        // Maps the visited user's status string to friendStatus: FRIEND=1,
                        // NOT_YET=2, REQUESTED=3, WAITING=4, BLOCK=5. Unknown values leave the
                        // previous value. A failed fetch is ignored.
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

    private void setActiveChatMate() {
        try {
            // Posts the selected guid as the active chat mate. deactiveChatMate posts null to
            // clear it.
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
     * Floating path: a curve that bulges 100px right and rises 600px, then a straight climb of
     * screen height plus 300px. This ends above the top edge wherever it starts.
     */
    class PlaneFloating extends BaseFloatingPathTransition {

        @Override
        public FloatingPath getFloatingPath() {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;

            Path path = new Path();
            path.moveTo(0, 0);
            path.quadTo(100, -300, 0, -600);
            // For example, on a 1920px-tall screen this climbs another 2220px, for 2820px in total
            // from the start point.
            path.rLineTo(0, -height - 300);
            return FloatingPath.create(path, false);
        }

        @Override
        public void applyFloating(final YumFloating yumFloating) {
            // Animates the position along the path from start to end over 3000ms. Each frame moves
            // the view to the matching point on the path.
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
                    // At the end the view is reset to its origin, hidden with alpha 0 and cleared,
                    // so it can be used again without a visible jump.
                    yumFloating.setTranslationX(0);
                    yumFloating.setTranslationY(0);
                    yumFloating.setAlpha(0);
                    yumFloating.clear();
                }
            });

            // A spring scales the view from 0 to 1 while it moves along the path.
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

    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }

    /**
     * Private chat received from socket server
     */
    @Subscribe
    public void onPrivateChatReceived(EventPrivateChatReceived receivedChat) {
        try {
            // Shows the chat if the sender is the visited user or the current user, matched by
            // username ignoring case. Any other private chat on the bus is ignored here.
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
