package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.api.APIService;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.eventbus.EventPrivateChatReceived;
import com.ixlebex.idolinkz.eventbus.EventSetActiveChatMate;
import com.ixlebex.idolinkz.model.PrivateMessageModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.inject.Inject;
import com.seu.magicfilter.utils.MagicFilterType;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener,
        RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {
    private String mRoomID;
    public String visitedUserId;
    private String mission_name;
    private String mission_achievement;
    private String mission_target;
    private String mission_gift_url;
    private LinearLayout llMission;
    private ProgressBar loadingView;
    @Inject
    private Bus mBus;
    View screenOverlay;
    Retrofit retrofit;
    private static Activity self;
    public ArrayList<String> reasonList;
    public Dialog RoomDialog;

    public String selectedGuid;
    private SrsPublisher mPublisher;
    private UserSessionManager session;
    private List<VisitorUserModel> visitorUserList;
    private String visitedUserName = "";
    private int friendStatus = 0;

    private KickUserPopup kickUserPopup;
    private Connection kickUserConnection;

    public void getEffectDialog() {
        // The order of this list must match the position checks in onItemClick, since position 0
        // is COOL and position 7 is NONE. Reordering one without the other applies the wrong
        // filter.
        reasonList = new ArrayList<>();
        reasonList.add("COOL");
        reasonList.add("BEAUTY");
        reasonList.add("EARLYBIRD");
        reasonList.add("ANTIQUE");
        reasonList.add("NOSTALGIA");
        reasonList.add("ROMANCE");
        reasonList.add("SUNRISE");
        reasonList.add("NONE");
        // width and height are read but not used below.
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

                // The dialog closes after any tap, even on a position with no matching filter.
                RoomDialog.dismiss();
            }
        });

        // Clears the window background so only the layout of dialog_effect_list is drawn. A tap
        // outside the list cancels without changing the filter.
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);
        RoomDialog.show();
    }

    private void showOverlay(boolean show) {
        // GONE also removes the overlay from layout, not only from view.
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
        Log.i("Idolinkz", String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Rates of 1000 bps and up are logged in kbps. For example 2500 gives rate/1000 = 2 and
        // "2.500000 kbps", while 800 logs "800 bps".
        if (rate / 1000 > 0) {
            Log.i("Idolinkz", String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("Idolinkz", String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Same threshold as for video: 1000 bps or more is printed in kbps.
        if (rate / 1000 > 0) {
            Log.i("Idolinkz", String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i("Idolinkz", String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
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
     * Any RTMP, record or encode error stops both publishing and recording. Failures while
     * stopping are ignored, so a publisher that is null or already stopped does no harm here.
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
            // kickVisitor checks isBodyguard again, so picking the item by other means is still
            // refused.
            menu.findItem(R.id.kick).setVisible(isBodyguard());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes visitorUserList directly, so the list must be in the same order as
        // the adapter of visitorListView when the menu opens.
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
     * True only when the current user is in group "3" and visitedUserId is in their idol list. Any
     * failure, such as a null group id, counts as false, so kick rights are denied rather than
     * granted on error.
     */
    private boolean isBodyguard() {
        boolean result = false;

        try {
            if (session.getUserAsModel().getGroupId().equalsIgnoreCase("3")) {
                String[] idolList = session.getUserAsModel().getIdolListArray();
                if (idolList != null) {
                    for (String idolId : idolList) {
                        // A null entry in the idol list is skipped and the scan goes on with the
                        // next id.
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

    public void checkPrivateChatWithVisitor(final VisitorUserModel visitorUser) {
        try {
            // A VIP skips the friend check and opens chat at once. Everyone else must have FRIEND
            // status with the visitor, which is fetched fresh from the server.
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
                            // Any status not listed leaves the code at 0, which blocks chat just
                            // as the non-friend codes do. A null status throws
                            // NullPointerException from the string switch.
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

                            // Only FRIEND (1) allows chat. Not yet, requested, waiting and blocked
                            // all fall through to the dialog.
                            if (visitorFriendStatus == 1) {
                                chatWithVisitor = true;
                            }
                        }

                        if (chatWithVisitor) {
                            privateChatWithVisitor(visitorUser);
                        } else {
                            // The dialog is also shown when userModel is null, because
                            // chatWithVisitor stays false.
                            new AlertDialog.Builder(GoLiveRecordActivity.this)
                                    .setTitle(null)
                                    .setMessage("You have to be friend first or become vip.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        // The fetch callback may arrive off the UI thread, so the toast is posted
                        // to the UI thread.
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

    private void privateChatWithVisitor(VisitorUserModel visitorUser) {
        try {
            // Stays empty when there is no earlier conversation with this visitor, and the chat
            // screen gets "" as message_id.
            String messageId = "";
            ArrayList<PrivateMessageModel> list = PrivateMessageModel.loadAllPrivateMessage(GoLiveRecordActivity.this);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        // A stored message with a null user id throws here. It is skipped, so the
                        // rest of the list is still searched.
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

    public void kickVisitor(final VisitorUserModel visitorUser) {
        if (isBodyguard()) {
            try {
                // A null rank throws, which is caught below and reported as an error, so only a
                // rank that is present and not "vip" opens the popup.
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
            // Runs on the calling thread with no runOnUiThread, unlike the other toasts here, so
            // kickVisitor is expected to be called from the UI thread.
            Toast.makeText(this, "Sorry you don't have permission to kick visitor!", Toast.LENGTH_SHORT).show();
        }
    }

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
                                    // This runnable is already on the UI thread, so the nested
                                    // runOnUiThread runs the toast at once; notifyKickedUser below
                                    // is still called from the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GoLiveRecordActivity.this, "User successfully kicked from room", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // The socket notice is sent only after the server confirms the
                                    // kick, so the kicked client never hears of a kick that the
                                    // server refused.
                                    notifyKickedUser(visitorUser);
                                } else {
                                    // Shows the server's own message when status is false. Uses
                                    // the static self, which is not assigned in the code shown
                                    // here.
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
            // The popup's duration gets ":00" appended before sending, so a value like "02:30"
            // goes out as "02:30:00".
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

    private void notifyKickedUser(VisitorUserModel visitorUser) {
        try {
            // When the socket is down the kick still stands on the server, but the kicked user is
            // not told. The code reports this without retrying.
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
            // Runs on the thread that caught the failure, so the toast is posted to the UI thread
            // instead of shown directly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GoLiveRecordActivity.this, "Failed to notify kicked user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void postIdolMissionNew() {
        // The response is handled with the twitter Callback type. Its success and failure methods
        // are what get called when the request ends.
        APIService idolService = retrofit.create(APIService.class);
        Call<ResponseBody> missionResults = idolService.getIdolMission(visitedUserId);
        missionResults.enqueue(new com.twitter.sdk.android.core.Callback<ResponseBody>() {
            @Override
            public void success(Result<ResponseBody> result) {
                try {
                    // Reads the body off the UI thread. A null body throws here, the exception is
                    // caught below, and the spinner then stays visible.
                    final String jsonString = result.data.string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The spinner is hidden before parsing, so it goes away even when
                                // the JSON is malformed.
                                loadingView.setVisibility(View.GONE);
                                JSONObject jsonObj = new JSONObject(jsonString);
                                boolean success = jsonObj.getBoolean("status");
                                if (success) {
                                    JSONObject rowData;
                                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                                    // When data holds several rows, each row overwrites the
                                    // mission fields, so only the last row is kept. An empty array
                                    // leaves the fields unchanged but still shows llMission.
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        rowData = (JSONObject) jsonArr.get(i);
                                        // The return values of these reads are dropped. They only
                                        // make the row fail with JSONException when
                                        // MissionSummaryID or MissionGiftID is missing, and that
                                        // leaves llMission unchanged.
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
                    // On failure only the spinner is hidden, and llMission keeps whatever state it
                    // had.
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

    private void setActiveChatMate() {
        try {
            // Marks selectedGuid as the open chat on the bus. Posting null in deactiveChatMate
            // clears it.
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

    @Subscribe
    public void onPrivateChatReceived(EventPrivateChatReceived receivedChat) {
        try {
            // Only messages from the visited user or from the current user are added to this
            // room's private chat. Both are matched without regard to case.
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
}
