package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.ixlebex.idolinkz.adapter.AvatarGridAdapter;
import com.ixlebex.idolinkz.adapter.EmoticonsGridAdapter;
import com.ixlebex.idolinkz.adapter.MessageAdapter;
import com.ixlebex.idolinkz.adapter.RequestSongAdapter;
import com.ixlebex.idolinkz.adapter.TimelineAdapter;
import com.ixlebex.idolinkz.adapter.VisitorAdapter;
import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.model.AvatarModel;
import com.ixlebex.idolinkz.model.Message;
import com.ixlebex.idolinkz.model.TimelineModel;
import com.ixlebex.idolinkz.model.UserModel;
import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.ixlebex.idolinkz.socket.SocketSingleton;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.pixplicity.fontview.FontTextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

/**
 * Streaming screen for the idol's own live broadcast. It publishes camera video through
 * SrsPublisher, listens to room socket events and reports live status "1"/"0" to the server as the
 * activity moves through its lifecycle.
 */
public class GoLiveRecordActivity extends AppCompatActivity implements TimelineCallback, EmoticonsGridAdapter.KeyClickListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener, SrsEncodeHandler.SrsEncodeListener {

    private LinearLayout emoticonsCover;
    private View popUpView;

    private RelativeLayout rlGoLive;
    /**
     * Static, so this is shared across all instances of the activity, as are isGiftActive and
     * self.
     */
    private static LinearLayout giftRootLayout;
    private static boolean isGiftActive;
    private ProgressBar loadingView, loadingRequestSong;
    private TextView viewer, tvGifts, tvThumbs, tvDuration, tvTotalDuration, tvViewer;
    private ImageView giftDisplay;
    private TextView avatarDisplayName;
    private ImageView avatarImageView;
    private Runnable hideDisplayImageRunnable, timeToHideGiftRunnable, hideAvatarViewRunnable;
    private ImageView videoPlaceHolder;
    private RecyclerView mGiftMessagesView;
    private RecyclerView mMessagesView;
    private RecyclerView visitorRv;
    private ListView visitorListView;
    private List<Message> mMessages = new ArrayList<>();
    private List<Message> mGiftMessages = new ArrayList<>();
    private List<VisitorUserModel> visitorUserList;
    private List<VisitorUserModel> visitorCount;
    private List<Message> mPrivateMessages = new ArrayList<>();
    private Set<String> avatarUserSet;
    private Set<String> visitorUserSet;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.Adapter mGiftAdapter;
    private RecyclerView.Adapter mAdapterPrivate;
    private EditText mInputPrivateMessageView;
    private RelativeLayout parentLayout;
    boolean doubleBackToExitPressedOnce = false;
    boolean goLive = false;
    private ArrayList<GiftQueueItem> giftQueue = new ArrayList<>();
    private ArrayList<AvatarModel> avatarQueue = new ArrayList<>();
    private Handler giftQueueHandler;
    private Handler avatarQueueHandler;

    private Button btnOk;
    private RelativeLayout pnEndLive;
    PowerManager.WakeLock wl;
    private boolean isFramePublic = true, isFramePrivate = false;
    private Connection notifyVisitorConnection;
    private Connection postConnection;
    private View frameRequestSong;
    private View songRequestInput;
    private static Activity self;
    private List<RequestSong> requestSongList = new ArrayList<>();
    private List<AvatarModel> avatarGridList = new ArrayList<>();
    private ArrayList<TimelineModel> timelines = new ArrayList<>();

    // Recycler view list
    private TimelineAdapter timelineAdapter;
    private RequestSongAdapter requestSongAdapter;
    private AvatarGridAdapter avatarGridAdapter;

    private Connection getLoveCardConn;
    private Connection timeLineConnection;
    private Connection sendGiftConnection;
    private Connection sendPrivateMessageConnection;
    private Connection sendLikeConnection;
    private Connection sendUnlikeConnection;
    private Connection requestSongConnection;
    private Connection getAllSongConnection;
    private Connection addFriendConnection;

    private SwipeRefreshLayout swipeRefreshTimeline;

    private Connection sendLoveCardConnection;
    private Timer loveCardPollingTimer;
    private ConnectionChangedListener mListener;
    private ConnectionClassManager mConnectionClassManager;
    private HashMap<String, String> userPrefData;

    private UserSessionManager session;

    /**
     * Output target handed to mPublisher.startPublish in initialize.
     */
    private String ffmpeg_link = "/mnt/sdcard/stream.flv";
    int delay;
    private SrsPublisher mPublisher;


    private String mission_name;
    private String mission_target;
    private String mission_achievement;
    private String mission_gift_url;
    private UserModel loggedInUser;

    private boolean isInitialize;

    public String selectedGuid;
    public String visitedUserId;
    private boolean isLive;
    private String visitedUserName = "";
    private String roomAvatar;
    private String idolNickname;

    Handler h;

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initialize() {
        isInitialize = true;
        self = this;
        mAdapter = new MessageAdapter(self, mMessages);
        mGiftAdapter = new MessageAdapter(self, mGiftMessages);
        mAdapterPrivate = new MessageAdapter(self, mPrivateMessages);
        avatarGridAdapter = new AvatarGridAdapter(self, avatarGridList);
        requestSongAdapter = new RequestSongAdapter(self, requestSongList);
        avatarUserSet = new HashSet<>();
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
        // "sm_room_auth" has two listeners, onLogin and onRoomAuthSent. onDestroy removes both,
        // and any new registration here needs a matching removal there.
        SocketSingleton.instance().addListener("sm_room_auth", onRoomAuthSent);
        SocketSingleton.instance().addListener("sm_update_room_user", onUpdateRoomSent);
        SocketSingleton.instance().addListener("sm_update_request_song", onUpdateRequestSongSent);
        SocketSingleton.instance().addListener("sm_kick_user", onUserKicked);


        isGiftActive = false;

        // Set up the user interface
        initializeView();
        checkKeyboardHeight(parentLayout);
        videoPlaceHolder.setVisibility(View.GONE);

        LinearLayout btnExit = (LinearLayout) findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameRequestSong.setVisibility(View.GONE);
            }
        });
        // Keeps the device awake for the whole broadcast, until onDestroy releases it.
        wl.acquire();
        initializeRetrofit();
        getIdolData();
        initializeData();
        startSignIn();
        postIdolMissionNew();
        setLiveStatus("1");
        // The camera is started before publishing begins to the path in ffmpeg_link.
        mPublisher.startCamera();
        mPublisher.startPublish(ffmpeg_link);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 returns an edited timeline entry. A position_ref of -1 means there is
        // nothing to replace; any other value is taken as an index into timelines.
        if (requestCode == 4) {
            int positionRef = data.getIntExtra("position_ref", -1);
            if (positionRef != -1) {
                TimelineModel timelineUpdated = data.getParcelableExtra("timeline_data");
                timelines.set(positionRef, timelineUpdated);
                timelineAdapter.notifyDataSetChanged();
            }
        }
    }

    public void getMissionDialog() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        Dialog RoomDialog = new Dialog(GoLiveRecordActivity.this);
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

        Glide.with(GoLiveRecordActivity.this)
                .load(mission_gift_url)
                .into(imgMission);
        RoomDialog.show();
    }

    /**
     * Saves the room identity and live flag under the "room_*" keys so the screen can be rebuilt
     * with the same room.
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
        mConnectionClassManager.register(mListener);
        setActiveChatMate();

        // Setup runs only on the first onResume, guarded by isInitialize. Later resumes only
        // restart recording, status reporting and the connection layer, so listeners, adapters and
        // the wake lock are not set up twice.
        if (!isInitialize) {
            initialize();
        } else {
            mPublisher.resumeRecord();

            // While the screen is in front, this re-sends live status "1" every `delay` ms by
            // posting itself again on `h`. It is started on each resume after the first.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLiveStatus("1");
                    h.postDelayed(this, delay);
                }
            }, delay);
            // setLiveStatus is always preceded by initializeRetrofit throughout this class. Keep
            // that pairing when adding new status calls.
            initializeRetrofit();
            setLiveStatus("1");
        }

        // The private chat input regains focus only when the private frame is the one showing.
        if (!isFramePublic && isFramePrivate) {
            mInputPrivateMessageView.requestFocus();
        }

    }

    /**
     * Leaving the foreground pauses recording and reports status "0". onResume resumes recording
     * and reports "1".
     */
    @Override
    public void onPause() {
        super.onPause();
        deactiveChatMate();
        mPublisher.pauseRecord();
        initializeRetrofit();
        setLiveStatus("0");
        mConnectionClassManager.remove(mListener);

    }

    /**
     * Publishing and recording are stopped fully here, not just paused. onDestroy stops them
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mPublisher.stopPublish();
        mPublisher.stopRecord();

        initializeRetrofit();
        setLiveStatus("0");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These removals mirror the registrations in initialize one for one. SocketSingleton
        // outlives the activity, so a listener left registered would keep receiving events for a
        // destroyed screen.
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

        initializeRetrofit();
        setLiveStatus("0");
        if (loveCardPollingTimer != null) {
            loveCardPollingTimer.cancel();
            loveCardPollingTimer = null;
        }
        if (giftQueueHandler != null) {
            giftQueueHandler.removeCallbacksAndMessages(null);
        }

        // Each request has its target cleared before it is cancelled, so a response that still
        // arrives cannot call back into this destroyed activity. Failures are only printed so one
        // bad connection does not stop the rest of the cleanup.
        if (sendGiftConnection != null) {
            try {
                sendGiftConnection.setTarget(null);
                sendGiftConnection.cancel(true);
                sendGiftConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestSongConnection != null) {
            try {
                requestSongConnection.setTarget(null);
                requestSongConnection.cancel(true);
                requestSongConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getAllSongConnection != null) {
            try {
                getAllSongConnection.setTarget(null);
                getAllSongConnection.cancel(true);
                getAllSongConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendPrivateMessageConnection != null) {
            try {
                sendPrivateMessageConnection.setTarget(null);
                sendPrivateMessageConnection.cancel(true);
                sendPrivateMessageConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendLoveCardConnection != null) {
            try {
                sendLoveCardConnection.setTarget(null);
                sendLoveCardConnection.cancel(true);
                sendLoveCardConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getLoveCardConn != null) {
            try {
                getLoveCardConn.setTarget(null);
                getLoveCardConn.cancel(true);
                getLoveCardConn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timeLineConnection != null) {
            try {
                timeLineConnection.setTarget(null);
                timeLineConnection.cancel(true);
                timeLineConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendLikeConnection != null) {
            try {
                sendLikeConnection.setTarget(null);
                sendLikeConnection.cancel(true);
                sendLikeConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sendUnlikeConnection != null) {
            try {
                sendUnlikeConnection.setTarget(null);
                sendUnlikeConnection.cancel(true);
                sendUnlikeConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (addFriendConnection != null) {
            try {
                addFriendConnection.setTarget(null);
                addFriendConnection.cancel(true);
                addFriendConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notifyVisitorConnection != null) {
            try {
                notifyVisitorConnection.setTarget(null);
                notifyVisitorConnection.cancel(true);
                notifyVisitorConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (postConnection != null) {
            try {
                postConnection.setTarget(null);
                postConnection.cancel(true);
                postConnection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        mPublisher.stopPublish();
        mPublisher.stopRecord();
        // Releases the wake lock that initialize acquires. It pairs with that acquire, which only
        // runs once per activity.
        wl.release();
    }

    @Override
    public void onBackPressed() {
        if (!goLive) {
            if (doubleBackToExitPressedOnce) {
                // Status "0" is sent and publishing and recording are stopped before goLiveEnd
                // shows the end screen.
                initializeRetrofit();
                setLiveStatus("0");
                mPublisher.stopPublish();
                mPublisher.stopRecord();
                goLive = true;
                //end live
                goLiveEnd();
                return;
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click back again to end livestream", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }


    private void initializeView() {

        parentLayout = (RelativeLayout) findViewById(R.id.parent_view);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingRequestSong = (ProgressBar) findViewById(R.id.loadingRequestSong);
        rlGoLive = (RelativeLayout) findViewById(R.id.rlGoLive);
        tvViewer = (TextView) findViewById(R.id.tvViewer);
        tvThumbs = (TextView) findViewById(R.id.tvThumbs);
        tvGifts = (TextView) findViewById(R.id.tvGifts);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvTotalDuration = (TextView) findViewById(R.id.tvTotalDuration);

        pnEndLive = (RelativeLayout) findViewById(R.id.pnEndLiveStream);
        btnOk = (Button) findViewById(R.id.btnOk);

        viewer = (TextView) findViewById(R.id.viewer);

        giftDisplay = (ImageView) findViewById(R.id.imageGift);
        giftDisplay.setVisibility(View.GONE);
        avatarImageView = (ImageView) findViewById(R.id.avatarImage);
        avatarImageView.setVisibility(View.GONE);
        avatarDisplayName = (TextView) findViewById(R.id.displayName);
        avatarDisplayName.setVisibility(View.GONE);

        rlGoLive.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same OK button serves two purposes: while the gift panel is open it only
                // slides that panel away; otherwise it closes the socket and leaves the screen.
                if (isGiftActive) {
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(500)
                            .playOn(giftRootLayout);

                    giftRootLayout.setVisibility(View.GONE);
                    isGiftActive = false;
                } else {
                    SocketSingleton.instance().disconnectSocket();
                    finish();
                }
            }
        });

        hideDisplayImageRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
            }
        };
        // The head of giftQueue is the gift currently on screen. When its time runs out it is
        // removed and the next one, if any, is shown and scheduled the same way, so gifts play one
        // after another. Visible time is in seconds; for example, 5 becomes 5000 ms.
        timeToHideGiftRunnable = new Runnable() {
            @Override
            public void run() {
                giftDisplay.setVisibility(View.GONE);
                if (giftQueue.size() > 0) {
                    giftQueue.remove(0);
                }

                if (giftQueue.size() > 0) {
                    Glide.with(self).load(giftQueue.get(0).getGift().getGiftURL()).into(giftDisplay);
                    giftDisplay.setVisibility(View.VISIBLE);
                    // A new Handler is stored each time so onDestroy can clear the latest pending
                    // callback through giftQueueHandler.
                    giftQueueHandler = new Handler();
                    giftQueueHandler.postDelayed(timeToHideGiftRunnable, giftQueue.get(0).getVisibleTime() * 1000);
                }

            }
        };

        // Same head-of-queue scheme as the gift queue, but every avatar stays on screen for a
        // fixed 9 seconds (1000 * 9 ms).
        hideAvatarViewRunnable = new Runnable() {
            @Override
            public void run() {
                avatarImageView.setVisibility(View.GONE);
                avatarDisplayName.setVisibility(View.GONE);
                if (avatarQueue.size() > 0) {
                    avatarQueue.remove(0);
                }

                if (avatarQueue.size() > 0) {
                    Glide.with(GoLiveRecordActivity.this).load(avatarQueue.get(0).getDisplayImage()).into(avatarImageView);
                    avatarDisplayName.setText(avatarQueue.get(0).getDisplayName());
                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarDisplayName.setVisibility(View.VISIBLE);
                    avatarQueueHandler = new Handler();
                    avatarQueueHandler.postDelayed(hideAvatarViewRunnable, 1000 * 9);
                }

            }
        };

        swipeRefreshTimeline = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_timeline);
        mGiftMessagesView = (RecyclerView) findViewById(R.id.giftMessages);
        mMessagesView = (RecyclerView) findViewById(R.id.messages);

        frameRequestSong = findViewById(R.id.frameRequestSong);
        songRequestInput = findViewById(R.id.songRequestInput);
        videoPlaceHolder = (ImageView) findViewById(R.id.videoPlaceHolder);

        visitorUserList = new ArrayList<>();
        visitorCount = new ArrayList<>();
        visitorUserSet = new HashSet<>();

        visitorRv = (RecyclerView) findViewById(R.id.visitorListView);

        // The visitor row is a horizontal strip showing visitorUserList.
        VisitorAdapter adapter = new VisitorAdapter(this,visitorUserList);
        visitorRv.setAdapter(adapter);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        visitorRv.setLayoutManager(ll);

        initializeEmoticonFeature();
        intializePublicChatView();
        initializeRequestSongView();
        initializeVisitorView();
    }

    /**
     * The love card counter starts at 0 on each initialization.
     */
    private void initializeData() {
        setLoveCardCounter(0);
    }

    /**
     * Encoding and recording are stopped before the publisher is told the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPublisher.stopEncode();
        mPublisher.stopRecord();
        mPublisher.setScreenOrientation(newConfig.orientation);
    }


}
