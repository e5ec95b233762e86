package com.ixlebex.idolinkz;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.github.nkzawa.emitter.Emitter;
import com.pixplicity.fontview.FontTextView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoLiveRecordActivity extends AppCompatActivity implements
        TimelineCallback, EmoticonsGridAdapter.KeyClickListener,
        RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {

    int camId;
    int cameraId;
    private String ffmpeg_link = "/mnt/sdcard/stream.flv";
    PowerManager.WakeLock wl;
    PowerManager pm;
    Handler h;
    int delay, count;

    int activeCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private ConnectionClassManager mConnectionClassManager;
    private DeviceBandwidthSampler mDeviceBandwidthSampler;
    private ConnectionChangedListener mListener;
    private SrsPublisher mPublisher;

    TextView tvVisitor;
    private TextView viewer;

    // Datas
    private UserSessionManager session;
    public String visitedUserId;
    public String selectedGuid;
    private String visitedUserName = "";
    private String roomAvatar;
    private String idolNickname;
    private String idolLevel = "";
    private boolean isLive;

    // Variables
    private boolean mTyping = false;
    private boolean isInitialize;

    // Base Views
    private RelativeLayout chatRootLayout;
    private LinearLayout container;
    private LinearLayout containerBrightness;
    LinearLayout containerEffect;
    LinearLayout containerSwitch;
    private LinearLayout llMission;
    private ProgressBar loadingRequestSong;
    private RecyclerView visitorRv;
    private VisitorAdapter visitorAdapter;
    private Set<String> visitorUserSet;

    // Array
    private List<RequestSong> requestSongList = new ArrayList<RequestSong>();
    private int countHeaderList;
    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> visitorCount;

    // Loading Visitor
    private boolean isLoadingVisitor;

    private String mRoomID;

    private RequestSongAdapter requestSongAdapter;

    /**
     * Each time it is triggered, a new request-song event re-initialises the HTTP client and
     * reloads the full song list for the idol id in the payload.
     */
    private Emitter.Listener onUpdateRequestSongSent = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks arrive off the main thread. All of these listeners post to the UI
            // thread before touching views or the lists shared with the adapters.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = (JSONObject) args[0];
                    try {
                        String idol_id = object.getString("idol_id");
                        initializeRetrofit();
                        sendGetAllSongListNew(idol_id);
                    } catch (JSONException e) {

                    }

                }
            });
        }
    };

    private Emitter.Listener onUserKicked = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        // Every field is optional. Missing keys are passed on as null, so
                        // kickUserFromRoom must accept nulls for any of them.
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


    private Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            GoLiveRecordActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String username;
                    int numUsers;
                    // If "username" or "numUsers" is missing, the event is dropped entirely, so
                    // neither the log line nor the participant count is updated.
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
                    // Typing and stop-typing events are keyed only by username. A payload without
                    // "username" is ignored.
                    addTyping(username);
                }
            });
        }
    };

    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            // Clears the local typing flag once the timeout fires. It does nothing if typing
            // already ended.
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

                        // Missing "time" or "rank" becomes an empty string rather than failing the
                        // whole event. The other fields are required: any missing one drops the
                        // event in the catch below.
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

                    // "qty" is read again without a fallback. An event with no "qty" key returns
                    // here, so the gift is only shown when a quantity was sent. The default of 0
                    // set above never gets displayed.
                    int qty;
                    try {
                        qty = data.getInt("qty");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Both branches show the same image and queue entry. They differ only in which
                    // chat message is added.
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

                        // Only "username" and "time" are required here. Nickname, gender and rank
                        // default to empty strings so that older payloads still produce a message.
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

                        // The new request is appended with status 0 and shown immediately, without
                        // waiting for a server reload. The loading spinner is hidden as soon as at
                        // least one request has arrived.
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

                            // A cast failure, for example a non-object entry, is not a
                            // JSONException. It is not caught here.
                            eachUser = (JSONObject) user_visitor.get(i);

                            // A user is only considered when every key from "id" through "guid" is
                            // present. If any one key is missing, the whole entry is skipped, and
                            // the empty-string defaults above never reach a model.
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

                                                                        // Anonymous users are never listed. Of the rest,
                                                                        // only the "Visitor" group is kept, and the room
                                                                        // owner (visitedUserId) and the logged-in user are
                                                                        // left out. All comparisons ignore case.
                                                                        if (!group.equalsIgnoreCase("UNREGISTERED_USER")) {
                                                                            if (group.equalsIgnoreCase("Visitor")
                                                                                    && !id.equalsIgnoreCase(visitedUserId)
                                                                                    && !id.equalsIgnoreCase(session.getUserAsModel().getId())) {

                                                                                // Set.add returns false for an id that is already
                                                                                // present. Each visitor is therefore added to the
                                                                                // lists only once, however many times the repeating
                                                                                // fetch reports them.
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
                                                                                    visitorCount.add(vUser);

                                                                                    List<String> childCustom = new ArrayList<String>();
                                                                                    childCustom.add(id);

                                                                                    // Counts only newly added visitors, so it grows with
                                                                                    // visitorUserSet and not with the number of entries
                                                                                    // in each response.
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

                        // The viewer counts come from visitorUserList, which only ever grows here.
                        // Users reported as left by onUserLeft are not removed from it, so the
                        // count reflects distinct visitors seen so far.
                        visitorAdapter.notifyDataSetChanged();
                        isLoadingVisitor = false;
                        // The adapter is re-set on every response, which rebinds the RecyclerView
                        // to the same adapter each time.
                        visitorRv.setAdapter(visitorAdapter);

                        // Both labels show the same count. The first shows just the number, the
                        // second appends " Viewers".
                        viewer.setText("" + visitorUserList.size());
                        tvVisitor.setText(visitorUserList.size() + " Viewers");
                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

    View screenOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_room_new);

        pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        // A screen-dim wake lock is created here but not acquired in this method.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        // Extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With extras present, the publish target becomes an RTMP URL ending in the "username"
            // extra. Without extras, the local file path set in the field declaration is kept. A
            // missing "username" key produces the text "null" at the end of the URL.
            ffmpeg_link = "rtmp://203.0.113.10:1935/live/" + extras.getString("username");
        }
        SrsCameraView iLiveView = findViewById(R.id.glsurfaceview_camera);
        iLiveView.setVisibility(View.VISIBLE);
        mPublisher = new SrsPublisher((SrsCameraView) findViewById(R.id.glsurfaceview_camera));
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));
        // The preview is captured at 640x360, while the encoder output is set to 640x510, so the
        // published frames differ from the preview size.
        mPublisher.setPreviewResolution(640, 360);
        mPublisher.setOutputResolution(640, 510);
            mPublisher.setVideoHDMode();


            mPublisher.switchToHardEncoder();


            // camId holds the index returned by findActiveCamera. It is -1 if no front camera
            // exists, and the switch button later overwrites it with a facing constant.
            mPublisher.switchCameraFace((camId = findActiveCamera()));

        mConnectionClassManager = ConnectionClassManager.getInstance();
        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();

        // Saved state takes precedence over the launching intent, so a recreated activity keeps
        // its room instead of re-reading possibly stale extras. idolLevel defaults to an empty
        // string on both paths.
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

        // The socket is connected before the views and listeners below are set up. The listeners
        // in this class are not registered in this method.
        SocketSingleton.instance().connectSocket();
        tvVisitor = (TextView) findViewById(R.id.title);

        screenOverlay = (View) findViewById(R.id.screenOverlay);
        // The overlay starts hidden.
        showOverlay(false);
        container = (LinearLayout) findViewById(R.id.container);
        containerSwitch = (LinearLayout) findViewById(R.id.containerSwitch);
        // containerEffect is bound to the brightness container, so tapping the brightness control
        // opens the effect dialog.
        containerEffect = (LinearLayout) findViewById(R.id.containerBrightness);
        containerEffect.setVisibility(View.VISIBLE);

        RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);
        chatRootLayout = (RelativeLayout) findViewById(R.id.chatRootLayout);

        // A left swipe shows the chat and a right swipe hides it. The video surface stays visible
        // either way.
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
            // Toggles between the back and front facing constants. Any other current value,
            // including -1, switches to the back camera.
            if(camId == Camera.CameraInfo.CAMERA_FACING_BACK)
                camId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            else
                camId = Camera.CameraInfo.CAMERA_FACING_BACK;
                mPublisher.switchCameraFace((camId));
                try {
                    // Blocks the UI thread for half a second after the camera switch, before the
                    // stream is restarted.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Publishing and recording are stopped and the camera restarted, and then
                // publishing resumes to the same ffmpeg_link. Viewers see a short gap while this
                // happens.
                mPublisher.stopPublish();
                mPublisher.stopRecord();
                mPublisher.startCamera();
                mPublisher.startPublish(ffmpeg_link);
            }
        });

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
        // The mission entry is hidden even though its click handler is set. The camera switch is
        // always shown for the broadcaster.
        llMission.setVisibility(View.GONE);
        containerSwitch.setVisibility(View.VISIBLE);
        // This marks the activity as not yet initialised. Other code is expected to set it later.
        isInitialize = false;

        Log.d("AA", "stream_url: " + ffmpeg_link);

        mListener = new ConnectionChangedListener();

        // A one-second ticker that increments count forever. It is never removed here, so it keeps
        // running for as long as its Handler's looper does.
        final Handler h1 = new Handler();
        count = 0;
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                count++;
                h1.postDelayed(this, 1000);
            }
        }, 1000);

        // Every delay milliseconds (2000 to start with), the room is marked live and the first 200
        // visitors are fetched. The runnable re-posts itself, so this continues until it is
        // removed from h.
        h = new Handler();
        delay = 2000;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLiveStatus("1");
                // Repeated fetches are safe for the lists because duplicates are filtered through
                // visitorUserSet in onGetVisitorSent.
                fetchVisitor(0, 200);
                h.postDelayed(this, delay);
            }
        }, delay);
    }

    int previousHeightDiffrence = 0;

    boolean sendButton = false;

    /**
     * Returns the index of the first camera whose facing matches activeCamera, or -1 when no
     * camera faces that way. Only the front and back facings are checked: any value other than
     * CAMERA_FACING_BACK is treated as a request for the front camera.
     */
    private int findActiveCamera() {
        // Reset before each search so a failed search never returns an index left over from an
        // earlier call.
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

}
