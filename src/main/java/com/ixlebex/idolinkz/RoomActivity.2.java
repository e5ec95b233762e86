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

public class RoomActivity extends RoboActionBarActivity implements TimelineCallback,
        EmoticonsGridAdapter.KeyClickListener {

    private boolean followed;
    GiraffePlayer player;
    private LinearLayout container;
    private String videoUrl;
    private String visitedUserName = "";

    private boolean isLive;

    RelativeLayout chatRootLayout;
    UserModel mUserData;
    private String roomAvatar;
    private String idolNickname;
    private boolean isInitialize;

    Handler h;

    public String selectedGuid;
    public String visitedUserId;
    private String mRoomID;

    private List<VisitorUserModel> visitorUserList;
    private Set<String> visitorUserSet;
    private String idolLevel = "";
    private boolean mTyping = false;
    private List<RequestSong> requestSongList = new ArrayList<>();

    // Visitor
    private int countHeaderList;
    private boolean isLoadingVisitor;
    private VisitorAdapter visitorAdapter;
    private RecyclerView visitorRv;

    private ProgressBar loadingRequestSong;

    private LinearLayout llMission;

    TextView tvVisitor;

    private String mission_name;
    private String mission_target;
    private String mission_achievement;
    private String mission_gift_url;

    private RequestSongAdapter requestSongAdapter;

    int previousHeightDiffrence = 0;
    boolean sendButton = false;

    @TargetApi(11)
    private class FullScreenListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }

    private FullScreenListener fullScreenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A saved state wins over the intent so a recreated activity reopens the same room;
        // idol_level defaults to an empty string in both paths.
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

        // The socket is connected before the layout is inflated, so events may arrive before the
        // views are looked up; the listeners use runOnUiThread and touch views only then.
        SocketSingleton.instance().connectSocket();

        setContentView(R.layout.activity_room_new);

        screenOverlay = (ImageView) findViewById(R.id.screenOverlay);
        // The overlay shows the room avatar until the player reports rendering has started.
        showOverlay(true);

        tvVisitor = (TextView) findViewById(R.id.title);

        // FullScreenListener needs API 11; on older versions it stays null and setUiFlags returns
        // early anyway below API 14.
        if (Build.VERSION.SDK_INT >= 11) {
            fullScreenListener = new FullScreenListener();
        }

        // The stream address ends with the visited user's name, so a null or empty name from the
        // extras still yields a URL, just one that names no stream.
        videoUrl = "rtmp://203.0.113.10/live/" + visitedUserName;

        player = new GiraffePlayer(this);
        player.live(true);
        player.setScaleType("fillParent");
        // The player retries after 2000 ms when the live stream fails.
        player.setDefaultRetryTime(2000L);
        player.play(videoUrl);
        player.setShowNavIcon(false);
        followed = false;

        container = (LinearLayout) findViewById(R.id.container);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getimageDialog();
            }
        });

        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);
        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // Swiping right hides the chat panel and swiping left shows it again.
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

        // This local view shadows the idolLevel field, so the field is read through this.
        FontTextView idolLevel = (FontTextView) findViewById(R.id.idolLevel);
        idolLevel.setText(this.idolLevel);

        llMission = (LinearLayout) findViewById(R.id.llMission);
        llMission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMissionDialog();
            }
        });

        isInitialize = false;

        // Poll the player status and the visitor list every two seconds
        h = new Handler();
        // The runnable reposts itself after each run, so polling continues every 2000 ms until the
        // handler's callbacks are removed; nothing in this class removes them.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick registers fresh info and completion listeners on the player rather
                // than adding more, so the overlay and placeholder react to the latest events
                // only.
                videoStatus();
                // Visitors are requested with arguments 0 and 200 on every tick; the result
                // arrives through onGetVisitorSent, which skips ids already in visitorUserSet, so
                // repeated polls do not duplicate rows.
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
        // System UI flags need API 14; earlier versions keep only the window fullscreen flag set
        // in onCreate.
        if (Build.VERSION.SDK_INT < 14) return;
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Passing 0 clears every flag, restoring the system bars.
            decorView.setSystemUiVisibility(fullscreen ? getFullscreenUiFlags() : 0);
            decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
        }
    }

    @TargetApi(14)
    private int getFullscreenUiFlags() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Layout and status bar flags exist only from API 16, so older devices get low profile and
        // hidden navigation only.
        if (Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return flags;
    }

    ImageView screenOverlay;

    private void showOverlay(boolean show) {
        final int overlayVisiblity = show ? View.VISIBLE : View.GONE;
        screenOverlay.setVisibility(overlayVisiblity);
    }

    private void videoStatus() {
        player.onInfo(new GiraffePlayer.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                switch (what) {
                    // Info code 3 marks the first rendered frame; other codes leave the overlay as
                    // is.
                    case 3: // video rendering started
                        showOverlay(false);
                        break;
                }
            }
        });
        player.onComplete(new Runnable() {
            @Override
            public void run() {
                // When the stream completes, the placeholder replaces the video.
                showVideoPlaceHolder();
            }
        });
    }

    private void loadUserData() {
        // The result is applied on the UI thread because the callback may run elsewhere; failures
        // only show a toast and leave mUserData unchanged.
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

    private Emitter.Listener onUserKicked = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any missing key becomes null rather than an error, so kickUserFromRoom
                        // must accept null for room, user id, guid and message.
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
                        // Both fields are required; if either is missing the leave event is
                        // dropped without logging or updating the count.
                        username = data.getString("username");
                        numUsers = data.getInt("numUsers");
                    } catch (JSONException e) {
                        return;
                    }

                    // Logging comes before the typing indicator is removed, so the leave line
                    // appears even if that user was typing.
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
                    // A payload without "username" is ignored so addTyping never receives null.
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
                    // Same rule as onTyping: without "username" nothing is removed.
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
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String giftUrl = data.getString("gift_url");
                        String roomId = data.getString("roomId");
                        // A missing "qty" gives count 0 for the chat message, while the qty read
                        // below throws and the whole gift is then ignored.
                        int count = data.has("qty") ? data.getInt("qty") : 0;
                        String gender = data.getString("gender");
                        String username = data.getString("username");
                        String nickname = data.getString("nickName");
                        String giftId = data.getString("gift");
                        boolean isSpecial = data.getBoolean("special");
                        String giftName = data.getString("code");
                        String time = data.has("time") ? data.getString("time") : "";
                        String rank = data.has("rank") ? data.getString("rank") : "";

                        // Gifts for other rooms are dropped; the room id comparison ignores case
                        // and fails whenever mRoomID is null.
                        if (roomId != null && roomId.equalsIgnoreCase(mRoomID)) {
                            UserModel sender = new UserModel();
                            sender.setUsername(username);
                            sender.setNickname(nickname);
                            sender.setGender(gender);
                            sender.setRank(rank);

                            // Only the sender sees the confirmation toast, matched on username
                            // ignoring case against the signed-in user.
                            if (sender.getUsername().equalsIgnoreCase(session.getUserAsModel().getUsername())) {
                                Toast.makeText(RoomActivity.this, "Gift successfully sent", Toast.LENGTH_SHORT).show();
                            }

                            GiftModel gift = new GiftModel();
                            gift.setGiftID(giftId);
                            gift.setGiftName(giftName);
                            gift.setGiftURL(giftUrl);

                            // Both branches show the image once and queue the gift with qty; they
                            // differ only in which chat message is added for special gifts.
                            int qty = data.getInt("qty");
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

    private Emitter.Listener onLoveCardSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        String username = data.getString("username");
                        // "time" and "username" are required; nickname, gender and rank default to
                        // empty strings when absent.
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

    private Emitter.Listener onRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            RoomActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // Every field is required; a request lacking any of them is not added.
                        String fromName = data.getString("from_name");
                        String singerName = data.getString("singer_name");
                        String songTitle = data.getString("song_title");
                        String time = data.getString("time");

                        RequestSong request = new RequestSong();
                        request.setTime(time);
                        // The title is stored as "song - singer", for example "Hello - Adele".
                        request.setTitle(songTitle + " - " + singerName);
                        request.setPeople(fromName);
                        // New requests start with status 0.
                        request.setStatus(0);

                        requestSongList.add(request);
                        requestSongAdapter.notifyDataSetChanged();
                        // The loading spinner is hidden once the first request arrives.
                        loadingRequestSong.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // malformed payload is ignored
                    }
                }
            });
        }
    };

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
                            // This call may run before the adapter exists, so any failure is
                            // swallowed and the rest of the update still happens.
                            visitorAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // adapter may not be ready yet
                        }
                        isLoadingVisitor = false;
                        // The adapter is set again after each payload, after notifyDataSetChanged,
                        // so the list also appears when the adapter was not attached before.
                        visitorRv.setAdapter(visitorAdapter);
                        // The count shown is the size of the accumulated list, not the length of
                        // this payload, so it only grows across polls; for example three new
                        // unique visitors after five earlier ones show "8 Viewers".
                        tvVisitor.setText(visitorUserList.size() + " Viewers");
                    } catch (JSONException e) {
                        // malformed payload is ignored
                    }
                }
            });
        }
    };

    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            // Clears the typing flag only if it is still set, so a late timeout after typing
            // stopped does nothing.
            if (!mTyping) return;

            mTyping = false;
        }
    };
    private UserSessionManager session;

    public void getMissionDialog() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        final Dialog RoomDialog = new Dialog(this);
        RoomDialog.setContentView(R.layout.dialog_idol_mission);
        // A null background removes the default dialog frame so the layout's own background shows.
        RoomDialog.getWindow().setBackgroundDrawable(null);
        RoomDialog.setCanceledOnTouchOutside(true);

        FontTextView tvMissionName = (FontTextView) RoomDialog.findViewById(R.id.tvMissionName);
        FontTextView tvMissionTarget = (FontTextView) RoomDialog.findViewById(R.id.tvMissionTarget);
        FontTextView tvMissionAchievement = (FontTextView) RoomDialog.findViewById(R.id.tvMissionAchievement);

        ImageView imgMission = (ImageView) RoomDialog.findViewById(R.id.imgMission);

        // Mission fields that were never set appear as the text "null".
        tvMissionName.setText("Mission Name: " + mission_name);
        tvMissionTarget.setText("Target: " + mission_target);
        tvMissionAchievement.setText("Achievement: " + mission_achievement);
        Glide.with(this).load(mission_gift_url).into(imgMission);
        RoomDialog.show();
    }
}
