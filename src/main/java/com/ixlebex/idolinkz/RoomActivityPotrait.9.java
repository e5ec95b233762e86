package com.ixlebex.idolinkz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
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
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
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

public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener {
    private static Activity self;
    private Connection addFriendConnection;
    private Connection kickUserConnection;
    private KickUserPopup kickUserPopup;
    private LinearLayout llMission;
    private ProgressBar loadingView;
    @Inject
    private Bus mBus;
    private String mRoomID;
    private String mission_achievement;
    private String mission_gift_url;
    private String mission_name;
    private String mission_target;
    private Connection notifyVisitorConnection;
    Retrofit retrofit;
    public String selectedGuid;
    private UserSessionManager session;
    public String visitedUserId;
    private String visitedUserName = "";
    private List<VisitorUserModel> visitorUserList;
    private int friendStatus = 0;
    /**
     * Sends a friend request from the signed-in user to the given visitor. A null visitor gets a
     * toast and sends no request.
     */
    private void addFriendWithVisitorData(VisitorUserModel visitor) {
        try {
            if (visitor != null) {
                addFriendConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
                    public void callBackBegin(Object value, int id) {
                    }

                    public void callBackOnConnect(Object value, int id) {
                    }

                    // The server reply must be a JSON object with "message" and "status". A
                    // missing key or a non-JSON body falls into the catch and shows the generic
                    // error toast.
                    public void callBackOnSuccess(Object value, int id) {
                        try {
                            String jsonString = (String) value;
                            JSONObject data = new JSONObject(jsonString);

                            String message = data.getString("message");

                            boolean status = data.getBoolean("status");
                            // On success a fixed text is shown. On failure the server's own
                            // "message" is shown as it came.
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

                // The request carries the session's id and token as well as the target, so the
                // session user must be loaded before this runs.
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
     * Tells the server that userId is visiting idolId. The reply is parsed but never acted on, and
     * failures are silent. The false flag and empty text passed to Connection go with this
     * background use.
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
     * Leaves the room only when both the room id and the kicked user id match this screen and the
     * signed-in user. Both comparisons ignore case. A kick aimed at anyone else does nothing here.
     */
    private void kickUserFromRoom(String roomID, String kickedUserId, String kickedUserGuid, String message) {
        try {
            if (roomID.equalsIgnoreCase(mRoomID) && session.getUserAsModel().getId().equalsIgnoreCase(kickedUserId)) {
                // A null reason is replaced with the default kicked message, so the caller always
                // receives some text.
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
     * Hands the reason back to the launching activity under "room_kicked_reason" with result code
     * 25, then closes. The launching intent is reused as the result, so its extras travel back
     * too.
     */
    private void exitThisRoomWithMessage(String message) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("room_kicked_reason", message);
        setResult(25, returnIntent);
        finish();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the visitor list gets this menu. The kick entry is hidden unless the current user
        // is a bodyguard of the visited idol.
        if (v.getId() == R.id.visitorListView) {
            getMenuInflater().inflate(R.menu.menu_visitor_list, menu);
            menu.findItem(R.id.kick).setVisible(isBodyguard());
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean itemReturn;
        // info.position indexes visitorUserList, so the list must still match the rows shown when
        // the menu was opened.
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
            // kickVisitor checks isBodyguard again, so hiding the menu item is not the only guard.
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
     * True only when the user's group id is "3" (case-insensitive) and the visited user's id
     * appears in the user's idol list. A null list, a null entry or any exception gives false.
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
     * VIP users open the chat straight away. Everyone else first fetches the visitor's data, and
     * only a "FRIEND" status lets the chat open.
     */
    public void checkPrivateChatWithVisitor(VisitorUserModel visitor) {
        try {
            if (session.getUserAsModel().getRank() == null || !session.getUserAsModel().getRank().equalsIgnoreCase("vip")) {
                session.fetchData(visitor.getId(), RoomActivityPotrait.this, new UserSessionManager.FetchDataCallback() {
                    public void onSuccess(UserModel userModel) {
                        int visitedUserFriendStatus = 0;
                        boolean canSendChat = false;
                        if (userModel != null) {
                            // Status codes: FRIEND 1, NOT_YET 2, REQUESTED 3, WAITING 4, BLOCK 5.
                            // An unknown string leaves 0, which is treated like any non-friend.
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
                        // A null userModel also ends here, so the user sees the friend/VIP dialog
                        // rather than an error.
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
     * Reuses the id of the first stored private message whose user id matches the visitor. If none
     * matches, an empty message_id is passed, which starts a new chat.
     */
    private void privateChatWithVisitor(VisitorUserModel visitor) {
        try {
            ArrayList<PrivateMessageModel> privateMessageList = PrivateMessageModel.loadAllPrivateMessage(RoomActivityPotrait.this);
            String previousMessageId = "";
            if (privateMessageList != null) {
                for (int i = 0; i < privateMessageList.size(); i++) {
                    try {
                        // A stored message with a null user id throws. That one is skipped and the
                        // search goes on.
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
     * Only bodyguards may kick, and VIP visitors can never be kicked. The popup gathers the reason
     * and duration before any request is sent.
     */
    public void kickVisitor(VisitorUserModel visitor) {
        if (isBodyguard()) {
            try {
                // A visitor with a null rank throws here and lands in the catch, so no popup is
                // shown.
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

    private void callKickUserAPIWithVisitorData(VisitorUserModel kickedUser, String reason, String duration) {
        try {
            kickUserConnection = new Connection(RoomActivityPotrait.this, new ConnectionInterface() {
                public void callBackBegin(Object value, int id) {
                }

                public void callBackOnConnect(Object value, int id) {
                }

                // Parsing runs on the UI thread because both outcomes show toasts. Only a true
                // "status" goes on to notify the kicked user over the socket.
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
                                    // The server accepts the kick first, and only then is the
                                    // socket event sent. If the socket step fails, the kick stays
                                    // recorded even though the user was not told.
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
            // The popup's duration gets ":00" appended. For example, "30" is sent as "30:00".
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
     * Sends "cm_kick_user" with the room id and the kicked user's id and guid. The kicked client
     * matches on these in kickUserFromRoom. Nothing is queued when the socket is down; a toast is
     * shown instead.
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
     * Loads the visited idol's missions and shows the mission bar when the reply has a true
     * status.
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
                                // The spinner is hidden before parsing, so it goes away even when
                                // the JSON turns out to be invalid.
                                loadingView.setVisibility(View.GONE);
                                JSONObject data = new JSONObject(jsonString);
                                if (data.getBoolean("status")) {
                                    JSONArray dataJSONArr = data.getJSONArray("data");
                                    // Every entry overwrites the same fields, so the last mission
                                    // in the array wins. An empty array still shows the bar, with
                                    // the fields left as they were.
                                    for (int i = 0; i < dataJSONArr.length(); i++) {
                                        JSONObject jsonicMission = (JSONObject) dataJSONArr.get(i);
                                        // These values are read and discarded, so a reply missing
                                        // either key still throws and leaves the bar unchanged.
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

            // On a network failure only the spinner is hidden, and the mission bar keeps its
            // current visibility.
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
     * Stores the friend status between this user and the visited idol, using the same codes as
     * checkPrivateChatWithVisitor. An unknown status or a failed fetch leaves friendStatus at its
     * previous value, which starts at 0.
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

    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }
    /**
     * Marks selectedGuid as the active chat mate for bus subscribers. Posting null in
     * deactiveChatMate clears it.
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
     * Shows only messages whose username matches the visited idol or the signed-in user, ignoring
     * case. Everything else on the bus is dropped here.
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
