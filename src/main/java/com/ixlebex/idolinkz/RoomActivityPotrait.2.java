package com.ixlebex.idolinkz;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.config.OnSwipeTouchListener;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.github.nkzawa.emitter.Emitter;
import com.pixplicity.fontview.FontTextView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * Portrait room screen for one visited user's live stream: plays the stream, shows a placeholder
 * image until video renders, and reacts to socket events for gifts, love cards, song requests,
 * typing, kicks and the visitor list.
 */
public class RoomActivityPotrait extends RoboActionBarActivity implements TimelineCallback,
        EmoticonsGridAdapter.KeyClickListener {

    public String visitedUserId, selectedGuid;
    private String mRoomID;
    private RequestSongAdapter requestSongAdapter;


    private boolean isInitialize;
    private TextView viewer;
    Handler h;
    private List<RequestSong> requestSongList = new ArrayList<>();
    private List<VisitorUserModel> visitorUserList;
    private VisitorAdapter visitorAdapter;
    private ProgressBar loadingRequestSong;
    private int countHeaderList;
    private Set<String> visitorUserSet;
    private RecyclerView visitorRv;
    private boolean isLoadingVisitor;

    private String videoUrl, idolNickname, roomAvatar, mission_target, mission_achievement, mission_name, mission_gift_url, idolLevel = "";

    ImageView screenOverlay;

    private LinearLayout llMission, container;
    private boolean followed;
    TextView tvVisitor;

    private String visitedUserName = "";
    private boolean mTyping = false;
    private RelativeLayout chatRootLayout;

    UserModel mUserData;
    private boolean isLive;
    private FullScreenListener fullScreenListener;
    GiraffePlayer player;

    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(final int visibility) {
        }
    }

    private UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Saved state wins over the launching intent, so a recreated activity keeps the room it
        // was showing even if the intent carries different extras. If both are absent, every room
        // field stays at its default.
        if (savedInstanceState != null) {
            selectedGuid = savedInstanceState.getString("room_guid");
            visitedUserId = savedInstanceState.getString("room_user_id");
            visitedUserName = savedInstanceState.getString("room_user_name");
            isLive = savedInstanceState.getBoolean("room_is_live");
            roomAvatar = savedInstanceState.getString("room_avatar");
            idolNickname = savedInstanceState.getString("room_display_name");
            // The default keeps the level text non-null so the level label can be set without a
            // null check.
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

        // The socket connection is requested before the layout is inflated, so socket events may
        // arrive before the views used by the listeners below are bound.
        SocketSingleton.instance().connectSocket();

        setContentView(R.layout.activity_room_new);

        screenOverlay = (ImageView) findViewById(R.id.screenOverlay);
        // The overlay starts visible and is hidden only once the player reports that rendering has
        // started (see videoStatus).
        showOverlay(true);

        tvVisitor = (TextView) findViewById(R.id.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fullScreenListener = new FullScreenListener();
        }

        // The stream address ends with the visited user name, so it must be set from the saved
        // state or the intent before this line; if neither supplied it, the URL ends in "null".
        videoUrl = "rtmp://203.0.113.58/live/" + visitedUserName;
        player = new GiraffePlayer(this);
        player.live(true);
        player.setScaleType("fillAll");

        // The player retries the live stream after 2000 ms when playback fails.
        player.setDefaultRetryTime(2000);
        player.play(videoUrl);

        player.setShowNavIcon(false);


        followed = false;

        container = (LinearLayout) findViewById(R.id.container);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getimageDialog();
            }
        });

        final RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);

        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // Swiping left shows the chat panel and swiping right hides it; the parent's own handling
        // runs first.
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

        // The same avatar URL feeds both the header avatar and the full-screen overlay, so the
        // placeholder shows the room owner's picture.
        Glide.with(this).load(roomAvatar).into(avatar);
        Glide.with(this).load(roomAvatar).into(screenOverlay);

        // This local view shadows the idolLevel string field, so the field must be read through
        // this.idolLevel.
        FontTextView idolLevel = (FontTextView)findViewById(R.id.idolLevel);
        idolLevel.setText(this.idolLevel);

        llMission = (LinearLayout) findViewById(R.id.llMission);
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMissionDialog();
            }
        });

        this.isInitialize = false;

        h = new Handler();
        // Shared by the first post and every repost, so the loop runs about every 2 seconds until
        // the handler's callbacks are removed.
        final int delay = 2000; //milliseconds

        // Polling loop: each tick re-registers the player listeners and asks for up to 200
        // visitors starting at offset 0, then reposts itself. It keeps running after the screen is
        // left unless the callbacks are removed on h.
        h.postDelayed(new Runnable() {
            public void run() {
                videoStatus();

                fetchVisitor(0,200);

                h.postDelayed(this, delay);
            }
        }, delay);
    }

    /**
     * Shows the placeholder image over the player when true and removes it from layout when false.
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
     * System UI visibility flags exist only from API 14, so older devices skip both the flags and
     * the listener.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setUiFlags(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                decorView.setSystemUiVisibility(fullscreen ? getFullscreenUiFlags() : View.SYSTEM_UI_FLAG_VISIBLE);
                // The listener is null below API 11; on the devices that reach this call it is
                // always set because 14 is above 11.
                decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
            }

        }
    }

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
     * Installs the render-started and completion callbacks on the player. It is called from the
     * polling loop, so the listeners are replaced on every tick rather than added once.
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
                // When the stream ends the placeholder comes back.
                showVideoPlaceHolder();
            }
        });
    }

    /**
     * Server tells the room the song list changed; the list is fetched again for the given idol. A
     * payload without idol_id is ignored.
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

    int previousHeightDiffrence = 0;
    boolean sendButton = false;

    /**
     * Kick notice. Each field is optional and passed on as null when absent, so kickUserFromRoom
     * must accept nulls. Any error, including a wrong payload type, is only logged.
     */
    private Emitter.Listener onUserKicked = new Emitter.Listener() {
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

    /**
     * A user left: needs both username and numUsers, otherwise the event is dropped without
     * logging or updating the count.
     */
    private Emitter.Listener onUserLeft = new Emitter.Listener() {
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
     * Clears the local typing flag when the typing timeout fires; does nothing if typing already
     * stopped.
     */
    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            if (!mTyping) return;

            mTyping = false;
        }

    };

    private Emitter.Listener onTyping = new Emitter.Listener() {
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

    /**
     * Gift event. gift_url, roomId, gender, username, nickName, gift, special and code are
     * required; a missing one aborts the whole event with only a stack trace.
     */
    private Emitter.Listener onGiftSent = new Emitter.Listener() {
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

                        // qty is optional here and defaults to 0 for the chat message.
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

                            // The sender sees a confirmation only when the gift's username matches
                            // the signed-in user, ignoring case.
                            if (user.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                                Toast.makeText(RoomActivityPotrait.this, "Gift successfully sent", Toast.LENGTH_SHORT).show();
                            }

                            GiftModel gift = new GiftModel();
                            gift.setGiftID(giftId);
                            gift.setGiftName(giftName);
                            gift.setGiftURL(gid);

                            // Unlike qty above, this read throws when qty is missing, which ends
                            // the handler after the chat message was skipped; the value is used as
                            // the display count for the gift image and queue.
                            int second = data.getInt("qty");

                            // Both branches show the image and queue the gift the same way; only
                            // the chat message type differs for special gifts.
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

    /**
     * Love card event. username and time are required; nickname, gender and rank fall back to
     * empty strings so the message can still be built.
     */
    private Emitter.Listener onLoveCardSent = new Emitter.Listener() {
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

    /**
     * Song request event: appends a new request with status 0 and the title as "song - singer",
     * then hides the loading spinner. Requests arrive one by one, so duplicates of the same
     * request are kept.
     */
    private Emitter.Listener onRequestSongSent = new Emitter.Listener() {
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

    /**
     * Visitor list event. A user is added only when every listed field is present, the group is
     * "Visitor" (so not "UNREGISTERED_USER"), and the id is neither the room owner nor the
     * signed-in user.
     */
    private Emitter.Listener onGetVisitorSent = new Emitter.Listener() {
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

                                                                        if (!group.equalsIgnoreCase("UNREGISTERED_USER") && group.equalsIgnoreCase("Visitor") && !id.equalsIgnoreCase(visitedUserId) && !id.equalsIgnoreCase(session.getUserAsModel().getId())) {
                                                                            // The set blocks duplicates across repeated polls,
                                                                            // so a visitor already shown is never added twice;
                                                                            // the ids in the set are compared exactly, while the
                                                                            // filters above ignore case.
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
                                                                                // This list is built and dropped in each pass and
                                                                                // has no effect outside it.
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

                        // A failure while refreshing the adapter is swallowed so the counters
                        // below are still updated.
                        try {
                            visitorAdapter.notifyDataSetChanged();
                        } catch (Exception e) {

                        }

                        isLoadingVisitor = false;
                        // The adapter is set again on every event, which also resets the list's
                        // view.
                        visitorRv.setAdapter(visitorAdapter);

                        // Both counters show the total of unique visitors gathered so far, not the
                        // number in this payload, and the count never drops when a visitor leaves.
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
     * Loads the visited user's profile; success stores it on the UI thread, failure shows the
     * server message as a toast.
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
     * Mission dialog sized by the layout itself; the screen width and height are read but not
     * applied. Mission fields that were never set show as "null" in the texts.
     */
    public void getMissionDialog(){
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        final Dialog RoomDialog = new Dialog(this);
        RoomDialog.setContentView(R.layout.dialog_idol_mission);
        // A null background removes the default dialog frame so the layout's own background shows.
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);

        FontTextView tvMissionName = (FontTextView) RoomDialog.findViewById(R.id.tvMissionName);
        FontTextView tvMissionTarget = (FontTextView) RoomDialog.findViewById(R.id.tvMissionTarget);
        FontTextView tvMissionAchievement = (FontTextView) RoomDialog.findViewById(R.id.tvMissionAchievement);
        ImageView imgMission = (ImageView) RoomDialog.findViewById(R.id.imgMission);

        tvMissionName.setText("Mission Name: " + mission_name);
        tvMissionTarget.setText("Target: " + mission_target);
        tvMissionAchievement.setText("Achievement: " + mission_achievement);

        // The mission gift image is loaded into the dialog, and the dialog closes on outside
        // touch.
        Glide.with(this).load(mission_gift_url).into(imgMission);

        RoomDialog.show();

    }
}
